/*
 * Drives a serial port from one thread: each pass of run sends everything writeAsync has queued,
 * then reads for up to 200 ms and hands any bytes to the listener. The write buffer is shared with
 * other threads and guarded by its own lock. stop sets a volatile flag that run checks between
 * passes, so it takes effect once the current read returns.
 */
package com.garvelin.devicesync.usbserial.util;

import com.garvelin.devicesync.usbserial.driver.UsbSerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Runs the reading and writing of a serial port on the thread that runs it: queued writes go out,
 * and what the port reads is handed to the listener.
 */
public class SerialInputOutputManager implements Runnable {

    private static final int READ_WAIT_MILLIS = 200;
    private static final int BUFFER_SIZE = 4096;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private final ByteArrayOutputStream mWriteBuffer = new ByteArrayOutputStream();
    private volatile boolean mStopped;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void writeAsync(byte[] data) {
        synchronized (mWriteBuffer) {
            mWriteBuffer.write(data, 0, data.length);
        }
    }

    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        try {
            byte[] readBuffer = new byte[BUFFER_SIZE];
            while (!mStopped) {
                byte[] pending;
                synchronized (mWriteBuffer) {
                    // Copying and resetting under the lock sends each queued byte once, and
                    // writeAsync can keep adding while the port write runs outside the lock.
                    pending = mWriteBuffer.toByteArray();
                    mWriteBuffer.reset();
                }
                if (pending.length > 0) {
                    mPort.write(pending, READ_WAIT_MILLIS);
                }
                int count = mPort.read(readBuffer, READ_WAIT_MILLIS);
                if (count > 0 && !mStopped) {
                    // Copies just count bytes, since readBuffer is reused on the next pass.
                    mListener.onNewData(Arrays.copyOf(readBuffer, count));
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!mStopped) {
                mListener.onRunError(e);
            }
        }
    }
}
