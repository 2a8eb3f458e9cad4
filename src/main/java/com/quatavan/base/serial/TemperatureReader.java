/*
 * Polls a temperature sensor over a serial port: sendData writes a fixed hex command, and a read
 * task collects the reply. As in the other reader, the port, streams, thread and listener are
 * static and shared, start opens them once, and stop closes them. Replies are buffered and handled
 * through a 50 ms Handler callback, which turns the bytes into a hex string. Only 7-byte replies
 * that start with the expected key are parsed into a temperature for the listener.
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

public class TemperatureReader {
    public final static String TAG = "TemperatureReader";
    private static SerialPort serialPort;
    private static OutputStream outputStream;
    private static InputStream inputStream;
    private static TemperatureReadThread readThread;
    private static TemeratureListener listener;
    private static String port;
    private static int baundrate = 115200;
    private static BoardInterface boardInterface;
    /**
     * Compared without regard to case against the first four hex digits of each reply.
     */
    private static String ControlKey = "a555";
    /**
     * Written as bytes after hex-to-byte conversion, not as text.
     */
    public final static String TCmd = "A55501FB";

    public TemperatureReader(String p) {
        port = p;
        boardInterface = BoardService.getBoardApi();
    }

    /**
     * 串口写数据
     *
     */
    public void sendData() {
        try {
            String data = TCmd;
            LogUtil.i(TAG, "send cmd: " + data);
            // If start has not opened the port, the output stream is null and the write below
            // throws.
            byte[] content = StringUtil.toByteArray(data);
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
     */
    public void start(ExecutorService pool, TemeratureListener l) {
        // Unlike the other reader, start has no success callback, so callers learn of failure only
        // from the log.
        listener = l;
        try {
            if (serialPort == null) {
                LogUtil.i(TAG, "serialPort init");
                serialPort = boardInterface.openBoardSerialPort(port, baundrate);
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();
            }
            if (readThread == null) {
                LogUtil.i(TAG, "readThread init");
                readThread = new TemperatureReadThread();
                if (pool != null) pool.execute(readThread);
            } else {
                LogUtil.i(TAG, "readThread running");
            }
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
     * 温度接收数据线程
     */
    public class TemperatureReadThread implements Runnable {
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
         * Bound to the Looper of the thread calling start, where the notifier later runs.
         */
        private Handler handler = new android.os.Handler();

        /**
         * 数据处理完成后，对数据进行解析
         */
        private Runnable notifier = new Runnable() {
            @Override
            public void run() {
                // Held while copying, parsing and resetting, so the read task cannot append
                // meanwhile.
                synchronized (receivedData) {
                byte[] data = new byte[receivedLength];
                try {
                    for (int i = 0; i < receivedLength; i++) {
                        data[i] = receivedData[i];
                    }
                    String token = StringUtil.toHexString(data);
                    LogUtil.i(TAG, "接收到数据包："+token);
                    // Fourteen hex digits means exactly 7 bytes: a two-byte key, low byte, high
                    // byte, then three single bytes. Only the key and the two temperature bytes
                    // feed the result.
                    if(token != null&&token.length()==14){
                        // Lowercased so the substrings below match however the hex helper cases
                        // its digits.
                        String tk = token.toLowerCase();
                        String ControlStr = tk.substring(0, 4);

                        String lowByte = tk.substring(4, 6);
                        String highByte = tk.substring(6, 8);
                        String time = tk.substring(8, 10);
                        String temperatureStr = tk.substring(10, 12);
                        String crc16 = tk.substring(12, 14);
                        LogUtil.d(TAG,"key："+ControlStr);

                        // Replies not starting with a555 are ignored. For example, bytes 0a and 0e
                        // give 10 + 14*256 = 3594.
                        if(ControlKey.equalsIgnoreCase(tk.substring(0,4))){
                            // 低字节在前，高字节在后，单位为0.01度
                            int centiDegrees = Integer.parseInt(lowByte, 16) + Integer.parseInt(highByte, 16)*256;

                            // Dividing by 100 turns hundredths into degrees. For example, 3594
                            // gives 35.94, so the listener receives the string "35.94".
                            float t = Float.valueOf(centiDegrees) / 100;
                            LogUtil.i(TAG,"t："+t);
                            if (listener != null) listener.onReceivedData(String.valueOf(t));
                        }

                    }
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
                    byte[] data = new byte[1024 * 1024];
                    // Blocks until bytes arrive. A closed stream throws, and the catch below
                    // handles it.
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
            // Here the pending delivery is cancelled and re-posted inside the lock, so one 50 ms
            // quiet period follows the last chunk.
            synchronized (receivedData) {
                handler.removeCallbacks(notifier);
                for (int i = 0; i < size; i++) {
                    receivedData[receivedLength] = buffer[i];
                    receivedLength = receivedLength + 1;
                }
                //延迟50ms后，执行处理数据的Runnable，即判断数据是否接收结束
                handler.postDelayed(notifier, 50);
            }
        }
    }
}
