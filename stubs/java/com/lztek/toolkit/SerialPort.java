/*
 * Stand-in for com.lztek.toolkit.SerialPort, the serial port handle of the Lztek board toolkit
 * (vendor SDK, not available here). Opened by Lztek.openSerialPort(path, baudrate) on the file
 * <device.root><path> (the path as given when the property is unset), made as an empty regular file
 * when missing, as the board's serial devices are always there (its folder must exist):
 * - what the outside writes into that file or FIFO is read from getInputStream(); reads block until
 *   bytes arrive, as on a serial line (a regular file is followed from its start as it grows);
 * - what the app writes to getOutputStream() is appended to <device.root><path>.out (created as a
 *   regular file unless it exists, e.g. as a FIFO), so the app never reads back its own bytes.
 * A FIFO is opened read-write, which does not wait for a writer to appear.
 */
package com.lztek.toolkit;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class SerialPort {
    private static final String TAG = "SerialPort";

    private final File device;
    private final boolean regularFile;
    private final FileChannel in;
    private FileChannel out;

    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
            while (true) {
                int n = in.read(buffer);
                if (n != -1 || !regularFile) {
                    return n;
                }
                // End of a regular file: wait for more bytes, as a quiet serial line would.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }

        @Override
        public void close() {
            SerialPort.this.close();
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
            FileChannel channel = out();
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }

        @Override
        public void close() {
            SerialPort.this.close();
        }
    };

    SerialPort(File device) throws IOException {
        this.device = device;
        this.in = FileChannel.open(device.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ,
                StandardOpenOption.WRITE);
        this.regularFile = device.isFile();
    }

    private synchronized FileChannel out() throws IOException {
        if (!in.isOpen()) {
            throw new ClosedChannelException();
        }
        if (out == null) {
            Path path = new File(device.getPath() + ".out").toPath();
            if (path.toFile().exists() && !path.toFile().isFile()) {
                out = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
            } else {
                out = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND);
            }
        }
        return out;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Also ends a read blocked on the port. Closing twice does nothing more.
     */
    public synchronized void close() {
        try {
            if (in.isOpen()) {
                Log.i(TAG, "close " + device);
            }
            in.close();
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close " + device + " failed: " + e);
        }
    }
}
