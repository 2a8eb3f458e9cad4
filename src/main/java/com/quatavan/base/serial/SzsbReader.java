/*
 * Opens one serial port through the board interface, writes text commands to it and reports
 * received bytes to a listener as text. Port, streams, read thread and listener are static, so
 * every instance shares one connection, and start opens it only once until stop clears it. A read
 * task runs on the supplied executor and appends bytes into a buffer. Each new chunk re-arms a 50
 * ms Handler callback, so bytes arriving close together reach the listener as one string once the
 * line has been quiet for 50 ms.
 */
package com.quatavan.base.serial;

import android.os.Handler;

import cn.quatavan.utils.StringUtil;

import com.quatavan.base.common.BoardInterface;
import com.quatavan.board.BoardService;
import com.quatavan.util.LogUtil;
import com.lztek.toolkit.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

public class SzsbReader {
    public final static String TAG = "SzsbReader";
    private static SerialPort serialPort;
    private static OutputStream outputStream;
    private static InputStream inputStream;
    private static SerialReadThread readThread;
    private static SerialListener listener;
    private static String port;
    /**
     * The serial port is always opened at this speed; no method changes it.
     */
    private static int baundrate = 115200;
    private static BoardInterface boardInterface;

    /**
     * Each new instance overwrites the shared port name and board interface, which matters only
     * before the port is opened.
     */
    public SzsbReader(String p) {
        port = p;
        boardInterface = BoardService.getBoardApi();
    }

    /**
     * 串口写数据
     *
     * @param data
     */
    public void sendData(String data) {
        try {
            LogUtil.i(TAG, "send jkm content: " + data);
            // Encodes with the platform default charset. If start has not opened the port, the
            // output stream is null and this write throws.
            byte[] content = data.getBytes();
            outputStream.write(content);
            outputStream.flush();
        } catch (IOException e) {
            LogUtil.e(TAG, "sendData failed: " + e);
        }
    }

    /**
     * 启动串口服务
     *
     * @param pool
     * @param l
     * @param listener
     */
    public void start(ExecutorService pool, SerialListener l, SerialOnOpenSuccessListener listener) {
        // The listener is replaced on every call, even when the port and thread are already
        // running.
        SzsbReader.listener = l;
        try {
            // The port is opened only when none is held, so a second start reuses the open port,
            // even if setPort changed the name.
            if (serialPort == null) {
                LogUtil.i(TAG, "serialPort init");
                serialPort = boardInterface.openBoardSerialPort(port, baundrate);
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();
            }
            if (readThread == null) {
                LogUtil.i(TAG, "readThread init");
                readThread = new SerialReadThread();
                // With a null pool the task is stored but never run, yet isRunning still reports
                // true.
                if (pool != null) pool.execute(readThread);
            } else {
                LogUtil.i(TAG, "readThread running");
            }
            // Reached only when nothing above threw, so a failed open logs the error and skips the
            // success callback.
            if (listener != null) listener.onSuccess();
        } catch (Exception e) {
            LogUtil.e(TAG, "读卡初始化失败: " + e);
        }
    }

    /**
     * 停止串口服务
     *
     * @param pool
     */
    public void stop(ExecutorService pool) {
        // Closing the streams first makes a blocked read fail. The loop then pauses a second, and
        // by then it finds stop set and exits.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        if (readThread != null) {
            readThread.stop = true;
            readThread = null;
        }
    }

    /**
     * True only while a read task exists and has not been told to stop.
     */
    public boolean isRunning() {
        if (readThread != null) {
            return !readThread.stop;
        }
        return false;
    }

    public void setPort(String p) {
        port = p;
    }

    /**
     * 读卡线程
     */
    public class SerialReadThread implements Runnable {
        /**
         * 线程状态指示变量
         */
        volatile boolean stop = false;
        /**
         * 数据接收缓存
         */
        private byte[] receivedData = new byte[1024 * 1024];
        /**
         * 接收的数据的长度
         */
        private int receivedLength = 0;

        /**
         * A Handler made without a Looper binds to the thread running start, so the notifier runs
         * there. That thread needs a Looper, or construction throws.
         */
        private Handler handler = new android.os.Handler();

        /**
         * 数据处理完成后，对数据进行解析
         */
        private Runnable notifier = new Runnable() {
            @Override
            public void run() {
                // The lock keeps the read task from appending while the buffer is copied and the
                // length reset.
                synchronized (receivedData) {
                byte[] data = new byte[receivedLength];
                try {
                    for (int i = 0; i < receivedLength; i++) {
                        data[i] = receivedData[i];
                    }
                    // Decodes the bytes with the platform default charset before handing them to
                    // the listener.
                    String token = new String(data);
                    StringUtil.toHexString(data);
                    if (listener != null) listener.onReceivedData(token);
                } catch (Exception e) {
                    LogUtil.e(TAG, e);
                } finally {
                    //每次处理完数据后归零，准备接收新的数据
                    receivedLength = 0;
                }
                }
            }
        };

        @Override
        public void run() {
            while (!stop) {
                try {
                    // Each read gets a fresh 1 MB array, which onDataReceived copies from.
                    byte[] data = new byte[1024 * 1024];
                    int size = inputStream.read(data);
                    if (size > 0) {
                        this.onDataReceived(data, size);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e);
                    // A port that keeps failing, e.g. unplugged, is retried once a second.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            LogUtil.i(TAG, "read data end");
        }

        /**
         * 收到数据后放进缓存中
         *
         * @param buffer
         * @param size
         */
        private void onDataReceived(final byte[] buffer, final int size) {
            // Cancels any pending delivery, so data is delivered only after 50 ms pass with no new
            // bytes. For example, chunks at 0 ms and 20 ms are delivered together at 70 ms.
            handler.removeCallbacks(notifier);
            synchronized (receivedData) {
            for (int i = 0; i < size; i++) {
                // Bytes pile up until the notifier resets the length. A burst past 1 MB throws
                // here, and run catches it, logs it and pauses.
                receivedData[receivedLength] = buffer[i];
                receivedLength = receivedLength + 1;
            }
            }
            //延迟50ms后，执行处理数据的Runnable，即判断数据是否接收结束
            handler.postDelayed(notifier, 50);
        }
    }
}
