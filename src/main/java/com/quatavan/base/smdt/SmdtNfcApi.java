/*
 * Opens an NFC reader on a serial port whose name and baud rate are read from the "switch_config"
 * preferences on every start. It exposes single reads from the port's input stream. start records
 * any failure in startError instead of throwing, and reStart uses that record to report a failed
 * reopen. Instances come from getInstance or from the public constructor.
 */
package com.quatavan.base.smdt;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatavan.base.common.BoardInterface;
import com.quatavan.base.common.NFCApi;
import com.quatavan.board.BoardService;
import com.quatavan.common.QuatavanApplication;
import com.lztek.toolkit.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 智慧德泰系列开发套件读卡器读取；
 */
public class SmdtNfcApi implements NFCApi {
    private static SmdtNfcApi instance;
    private InputStream inputStream;
    private OutputStream outputStream;
    private SerialPort serialPort;
    private BoardInterface boardInterface;
    /**
     * Cleared at the beginning of each start and set only by its catch block, so it describes the
     * most recent start.
     */
    private Exception startError;

    public SmdtNfcApi() {
        this.boardInterface = BoardService.getBoardApi();
    }

    public static SmdtNfcApi getInstance() {
        if (instance == null) {
            instance = new SmdtNfcApi();
        }
        return instance;
    }

    @Override
    public void start() {
        this.startError = null;
        try {
            SharedPreferences sharedPreferences = QuatavanApplication.getInstance().getSharedPreferences("switch_config", Context.MODE_PRIVATE);
            // When the keys are unset, these defaults are passed to openBoardSerialPort unchanged.
            String port = sharedPreferences.getString("nfc_port", "");
            int baudrate = sharedPreferences.getInt("nfc_baudrate", 0);
            this.serialPort = boardInterface.openBoardSerialPort(port, baudrate);
            this.inputStream = this.serialPort.getInputStream();
            this.outputStream = serialPort.getOutputStream();
        } catch (Exception e) {
            this.startError = e;
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        // The fields stay set after closing, so a readData call after stop still reaches the
        // closed stream until the next start overwrites them.
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Exception e) {
            }
        }
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (Exception e) {
            }
        }
        if (this.serialPort != null) {
            this.serialPort.close();
        }
    }

    /**
     * Returns the count from one read, or -1 at end of stream. It returns 0 when no stream is open
     * or read throws IOException, so 0 does not tell these cases apart.
     */
    @Override
    public int readData(byte[] buffer) {
        if (this.inputStream != null) {
            try {
                return this.inputStream.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * start records its exception instead of throwing and stop swallows stream errors, so an
     * exception from serialPort.close or the failure recorded by start reaches the caller.
     */
    @Override
    public void reStart() throws Exception {
        try {
            // stop runs first so the current port is closed before start opens one with freshly
            // read settings.
            this.stop();
            this.start();
            if (this.startError != null) {
                throw this.startError;
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
