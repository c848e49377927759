/*
 * Wraps an OutputStream and passes every write, flush and close to it while counting the bytes
 * written. After each write call it gives the running total to the listener, so single-byte writes
 * notify once per byte.
 */
package com.garvelin.library.servertasks;

import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends OutputStream {

    public interface ProgressOutputStreamListener {
        void onWrite(final long bytesWritten);
    }

    private final OutputStream mOutputStream;
    /**
     * A running total from construction onward that is never reset. It is volatile so that another
     * thread reading progress sees the latest value.
     */
    private volatile long mBytesWritten = 0;
    private final ProgressOutputStreamListener mListener;

    public ProgressOutputStream(final OutputStream out, final ProgressOutputStreamListener listener) {
        mOutputStream = out;
        mListener = listener;
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onWrite(mBytesWritten);
        }
    }

    @Override
    public void close() throws IOException {
        mOutputStream.close();
    }

    @Override
    public void flush() throws IOException {
        mOutputStream.flush();
    }

    @Override
    public void write(final int oneByte) throws IOException {
        mOutputStream.write(oneByte);
        // Bytes are counted only after the wrapped write returns, so a write that throws is
        // neither counted nor reported.
        mBytesWritten++;
        notifyListener();
    }

    @Override
    public void write(final byte[] buffer) throws IOException {
        mOutputStream.write(buffer);
        mBytesWritten += buffer.length;
        notifyListener();
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int count) throws IOException {
        mOutputStream.write(buffer, offset, count);
        // Only count is added, not the whole buffer length. Writing 10 bytes from offset 4 of a
        // 64-byte buffer adds 10.
        mBytesWritten += count;
        notifyListener();
    }

}
