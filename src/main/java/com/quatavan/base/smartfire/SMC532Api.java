/*
 * Keeps one shared connection to the SMC532 reader over a board serial port and polls it for
 * cards. start reads the port name and baud rate from the "switch_config" preferences and opens
 * the port through the board interface. It then launches a background thread that writes a
 * read-card request frame every 500 ms, while callers pull raw replies with readData. stop ends
 * the thread and closes the streams and port, and reStart runs stop then start and rethrows any
 * error start recorded.
 */
package com.quatavan.base.smartfire;

import android.content.Context;
import android.content.SharedPreferences;

import cn.quatavan.utils.StringUtil;

import com.quatavan.base.common.BoardInterface;
import com.quatavan.base.common.NFCApi;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.lztek.toolkit.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SMC532Api implements NFCApi {
    private OutputStream outputStream;
    private InputStream inputStream;
    private ProtocolPackage proPackage = new ProtocolPackage();
    private BoardInterface boardInterface;
    private SerialPort serialPort;
    public static SMC532Api instance;
    private NFCWriteThread writeThread;
    private Exception startError;

    /**
     * Creates the shared instance on the first call; the polling thread reaches this same object
     * through the static field.
     */
    public static SMC532Api getInstance() {
        if (instance == null) {
            instance = new SMC532Api();
        }
        return instance;
    }

    private SMC532Api() {
        boardInterface = BoardService.getBoardApi();
    }


    /**
     * Returns the count read into data, or 0 before start has opened the port or when the read
     * throws.
     */
    @Override
    public int readData(byte[] data) {
        if (inputStream != null) {
            try {
                return inputStream.read(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The payload is a zero byte followed by the six 0xFF bytes parsed from the hex text, so the
     * frame written is 15 bytes: 55 AA 0B 10 FF 24 00 FF FF FF FF FF FF 00 FF.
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

    /**
     * Before start has opened the port the frame is dropped silently, and write errors are only
     * printed.
     */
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
     * startError is cleared first so that reStart reports only this attempt's failure. If opening
     * the port throws, the polling thread is still started, and its writes are skipped while
     * outputStream is null.
     */
    @Override
    public void start() {
        this.startError = null;
        try {
            SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("switch_config", Context.MODE_PRIVATE);
            String port = sharedPreferences.getString("nfc_port", "");
            // When nothing is stored, the defaults are an empty port name and baud rate 0.
            int baudrate = sharedPreferences.getInt("nfc_baudrate", 0);
            serialPort = boardInterface.openBoardSerialPort(port, baudrate);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
        } catch (Exception e) {
            this.startError = e;
            e.printStackTrace();
        }
        if (writeThread == null || !writeThread.isAlive()) {
            writeThread = new NFCWriteThread();
            writeThread.start();
        }
    }

    /**
     * The loop checks the flag before each sleep, so a thread stopped mid-sleep still sends one
     * more request, possibly to a closed stream, where the error is only printed.
     */
    @Override
    public void stop() {
        if (writeThread != null) {
            writeThread.stop = true;
            writeThread = null;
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

    /**
     * Throws the exception saved by start so that callers learn the port failed to open, while the
     * polling thread keeps running.
     */
    @Override
    public void reStart() throws Exception {
        stop();
        start();
        if (this.startError != null) {
            throw this.startError;
        }
    }

    public class NFCWriteThread extends Thread {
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
                instance.sendCMD();
            }
        }
    }
}
