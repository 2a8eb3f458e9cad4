/*
 * Reads card IDs from a serial card reader. start opens the port through the board interface and
 * submits a read loop to the NFC thread pool. The loop appends each chunk to a shared buffer and
 * re-posts a 50 ms notifier, so chunks arriving less than 50 ms apart form one frame. The notifier
 * checks the frame markers, converts the ID bytes with StringUtil and passes the string to the
 * listener. stop closes the streams and the port and flags the loop to end.
 */
package com.quatavan.base.smdt;

import android.os.Handler;
import android.util.Log;

import cn.quatavan.utils.StringUtil;

import com.quatavan.base.common.BoardInterface;
import com.quatavan.board.BoardService;
import com.quatavan.nfc.NFCService;
import com.quatavan.support.CardReader;
import com.quatavan.util.LogUtil;
import com.lztek.toolkit.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 智慧德泰A7303读卡器
 */
public class A7303CardReader implements CardReader {
    private String port;

    /**
     * Fixed at 9600. Like a port changed by setPort, it takes effect only when the port is next
     * opened.
     */
    private int baudrate = 9600;

    private BoardInterface boardInterface;



    private SerialPort serialPort;

    private InputStream inputStream;

    private OutputStream outputStream;

    private NFCService.NFCListener listener;

    private A7303CardReadThread readThread;

    public static final String TAG = "A7303CardReader";

    public A7303CardReader(String port) {
        this.port = port;
        this.boardInterface = BoardService.getBoardApi();
    }

    @Override
    public void start(NFCService.NFCListener listener) {
        this.listener = listener;
        try {
            // The port is opened only when none is held, so a repeated start just replaces the
            // listener. After stop clears the field, start reopens it with the current port.
            if (this.serialPort == null) {
                this.serialPort = boardInterface.openBoardSerialPort(this.port, this.baudrate);
                this.inputStream = this.serialPort.getInputStream();
                this.outputStream = serialPort.getOutputStream();
            }
            if (this.readThread == null) {
                Log.i(TAG, "readThread init");
                this.readThread = new A7303CardReadThread();
                NFCService.nfcThreadPool.execute(this.readThread);
            }
        } catch (Exception e) {
            // Failures are logged, not rethrown. If the loop was never created, isRunning stays
            // false.
            Log.e(TAG, "读卡初始化失败: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        // The loop reads these fields on every pass. Once they are null, each read throws, is
        // caught, and the loop sleeps a second before checking stop again.
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Exception e) {
            }
            this.inputStream = null;
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (Exception e) {
            }
            this.outputStream = null;
        }
        if (this.serialPort != null) {
            this.serialPort.close();
            this.serialPort = null;
        }
        if (this.readThread != null) {
            // Only a flag is set, and the loop ends at its next check. A later start can launch a
            // new loop while the old one is still finishing.
            this.readThread.stop = true;
            this.readThread = null;
        }
    }

    @Override
    public boolean isRunning() {
        if (this.readThread != null) {
            return !this.readThread.stop;
        } else {
            return false;
        }
    }

    @Override
    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public String getReadPort() {
        return this.port;
    }

    public class A7303CardReadThread implements Runnable {

        volatile boolean stop = false;

        /**
         * Holds the bytes of the frame being assembled, with receivedLength as the count. Both are
         * touched only under this object's monitor.
         */
        private byte[] receivedData = new byte[1024 * 1024];

        private int receivedLength = 0;

        /**
         * Created with the loop object inside start, so it is bound to the looper of the thread
         * calling start. The notifier runs there, not on the pool thread.
         */
        private Handler handler = new Handler();

        private Runnable notifier = new Runnable() {
            @Override
            public void run() {
                synchronized (A7303CardReadThread.this) {
                    byte[] readBytes = new byte[receivedLength];
                    try {
                        for (int i = 0; i < receivedLength; i++) {
                            readBytes[i] = receivedData[i];
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 帧以0x02开头、0x03结尾
                    if (receivedLength >= 9 && receivedData[0] == 2 && receivedData[receivedLength - 1] == 3) {
                        // Five ID bytes by default, or four when index 1 holds 9. Four bytes use
                        // indices 3 to 6 and five use 3 to 7. The 9-byte minimum keeps index 7
                        // inside the frame, with 0x03 at index 8.
                        int nfcIdBytesLength = 5;
                        if (receivedData[1] == 9) {
                            nfcIdBytesLength = nfcIdBytesLength - 1;
                        }
                        byte[] nfcIdBytes = new byte[nfcIdBytesLength];
                        for (int j = 0; j < nfcIdBytes.length; j++) {
                            nfcIdBytes[j] = receivedData[j + 3];
                        }
                        String nfcId = StringUtil.to10DecimalString(nfcIdBytes, 10);
                        if (listener != null) {
                            listener.onReceivedData(nfcId);
                        }
                    }
                    // Reset whether or not the frame matched, so a malformed burst is dropped
                    // rather than joined to the next one.
                    receivedLength = 0;
                }
            }
        };

        @Override
        public void run() {
            while (!this.stop) {
                int size;
                Log.i(TAG, "start read data");
                try {
                    Log.i("BUFFER", "==============================================");
                    byte[] buffer = new byte[1024 * 1024];
                    if ((size = inputStream.read(buffer)) > 0) {

                        this.onDataReceived(buffer, size);
                    }

                } catch (Exception e) {
                    LogUtil.e("读取数据失败");
                    // A port that keeps failing, e.g. unplugged, is retried once a second.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            Log.i(TAG, "read data end");
        }

        /**
         * Cancelling and re-posting the notifier restarts its 50 ms timer. For example, 4 bytes at
         * 0 ms and 5 bytes at 20 ms are delivered together as one 9-byte frame at 70 ms.
         */
        private synchronized void onDataReceived(byte[] buffer, int size) {
            handler.removeCallbacks(notifier);
            for (int i = 0; i < size; i++) {
                receivedData[receivedLength++] = buffer[i];
            }
            handler.postDelayed(notifier, 50);
        }
    }
}
