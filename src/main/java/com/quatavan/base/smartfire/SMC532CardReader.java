/*
 * Drives one SMC532 reader on a named serial port at 115200 baud for the CardReader interface.
 * start opens the port and runs two threads: one writes the read-card request frame every 500 ms,
 * the other reads replies and gathers them in a shared buffer. Bytes arriving within 50 ms of each
 * other are batched. Each batch is handed to the listener as hex text on the Looper thread that
 * called start. stop flags both threads and closes the streams and port.
 */
package com.quatavan.base.smartfire;

import android.os.Handler;

import cn.quatavan.utils.StringUtil;

import com.quatavan.base.common.BoardInterface;
import com.quatavan.board.BoardService;
import com.quatavan.nfc.NFCService;
import com.quatavan.support.CardReader;
import com.quatavan.util.LogUtil;
import com.lztek.toolkit.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;

public class SMC532CardReader implements CardReader {
    private OutputStream outputStream;
    private InputStream inputStream;
    private ProtocolPackage proPackage = new ProtocolPackage();
    private BoardInterface boardInterface;
    private SerialPort serialPort;
    /**
     * This fixed rate is used on every start; setPort changes only the port name.
     */
    private int baudrate = 115200;
    private String port;
    private SMC532WriteThread writeThread;
    private SMC532ReadThread readThread;
    private NFCService.NFCListener listener;

    public SMC532CardReader(String portName) {
        port = portName;
        boardInterface = BoardService.getBoardApi();
    }

    /**
     * Builds and writes the same 15-byte read-card request as SMC532Api.sendCMD.
     */
    public byte[] sendCMD() {
        byte[] data = new byte[7];
        byte[] keyA = StringUtil.toHexBytes("FFFFFFFFFFFF");
        for (int i = 0; i < keyA.length; ++i) {
            data[i + 1] = keyA[i];
        }
        data[0] = 0;

        byte[] cmd = proPackage.sendCMD(ProtocolPackage.READ_MODE, ProtocolPackage.READ_CARD_ASK, data);
        sendDataToSMC532(cmd);
        return cmd;
    }

    private void sendDataToSMC532(byte[] data) {
        if (outputStream != null) {
            try {
                outputStream.write(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes effect at the next start; a port that is already open stays as it is.
     */
    @Override
    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public String getReadPort() {
        return port;
    }

    /**
     * Always reports false, whatever state the threads are in.
     */
    @Override
    public boolean isRunning() {
        return false;
    }

    /**
     * Must be called on a thread with a Looper, because building the read thread creates a Handler
     * there, and notifier callbacks then run on that thread. Any exception is logged, and threads
     * not yet started by then stay unstarted.
     */
    @Override
    public void start(NFCService.NFCListener listener) {
        try {
            this.listener = listener;
            serialPort = boardInterface.openBoardSerialPort(port, baudrate);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            if (writeThread == null || !writeThread.isAlive()) {
                writeThread = new SMC532WriteThread();
                writeThread.start();
            }
            if (readThread == null || !readThread.isAlive()) {
                readThread = new SMC532ReadThread();
                readThread.start();
            }
        } catch (Exception e) {
            LogUtil.e("读卡器创建失败");
            e.printStackTrace();
        }
    }

    /**
     * Each thread ends only when its loop next checks the flag.
     */
    @Override
    public void stop() {
        if (writeThread != null) {
            writeThread.stop = true;
            writeThread = null;
        }
        if (readThread != null) {
            readThread.stop = true;
            readThread = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
        }
        if (serialPort != null) {
            serialPort.close();
        }
    }

    public class SMC532WriteThread extends Thread {
        volatile boolean stop = false;

        @Override
        public void run() {
            super.run();
            while (!stop) {
                try {
                    sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendCMD();
            }
        }
    }

    public class SMC532ReadThread extends Thread {
        volatile boolean stop = false;
        /**
         * Holds bytes between notifications; access is synchronized on this array because the read
         * thread appends while the Handler thread drains.
         */
        private byte[] receivedData = new byte[1024 * 1024];
        private int receivedLength = 0;
        /**
         * Bound to the Looper of the thread that constructs this object, which is the thread
         * calling start.
         */
        private Handler handler = new Handler();
        /**
         * Copies out all bytes gathered so far and resets the count inside the same lock, so
         * appended bytes are neither lost nor sent twice. The hex string is then passed to the
         * listener outside the lock.
         */
        private Runnable notifier = new Runnable() {
            @Override
            public void run() {
                byte[] data;
                synchronized (receivedData) {
                    data = new byte[receivedLength];
                    for (int i = 0; i < receivedLength; i++) {
                        data[i] = receivedData[i];
                    }
                    receivedLength = 0;
                }
                if (listener != null) {
                    listener.onReceivedData(StringUtil.toHexString(data));
                }
            }
        };

        @Override
        public void run() {
            super.run();
            while (!stop) {
                try {
                    byte[] data = new byte[1024 * 1024];
                    int dataLen = inputStream.read(data);
                    if (dataLen > 0) {
                        onDataReceived(data, dataLen);
                    }
                } catch (Exception e) {
                    // A failing read is followed by a one-second pause before the next attempt, so
                    // the loop does not spin.
                    LogUtil.e("读取数据失败");
                    // A port that keeps failing, e.g. unplugged, is retried once a second.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        /**
         * 接收数据
         */
        private void onDataReceived(byte[] data, int len) {
            // Removing the pending notifier and posting it again restarts a 50 ms quiet timer.
            // Pieces of a reply arriving at 0, 20 and 45 ms are therefore delivered together once,
            // at 95 ms.
            handler.removeCallbacks(notifier);
            synchronized (receivedData) {
                for (int i = 0; i < len; i++) {
                    receivedData[receivedLength] = data[i];
                    receivedLength++;
                }
            }
            handler.postDelayed(notifier, 50);
        }
    }
}
