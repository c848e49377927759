/*
 * Wraps an HttpEntity so that writing its content reports progress as a percentage. writeTo puts a
 * ProgressOutputStream, with this object as its listener, around the target stream. Each write
 * calls onWrite, which turns the running byte count into a percentage of the content length and
 * passes it to HttpWriteListener.
 */
package com.garvelin.library.servertasks;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntityWrapper extends HttpEntityWrapper implements ProgressOutputStream.ProgressOutputStreamListener {

    public interface HttpWriteListener {
        void onWriteUpdate(int progress);
    }

    private final HttpWriteListener mListener;
    private ProgressOutputStream mOutputStream;

    public ProgressHttpEntityWrapper(final HttpEntity wrapped, final HttpWriteListener listener) {
        super(wrapped);
        mListener = listener;
    }

    /**
     * Returns 0 before writeTo has run, or when the content length is unknown (negative) or zero.
     * Example: 250 of 1,000 bytes gives 25. Multiplying in long avoids int overflow, and integer
     * division rounds down.
     */
    private int getProgress(final long bytesWritten) {
        if (mOutputStream == null) {
            return 0;
        }
        final long contentLength = this.getContentLength();
        if (contentLength <= 0L) {
            return 0;
        }
        return (int) (bytesWritten * 100L / contentLength);
    }

    @Override
    public void onWrite(final long bytesWritten) {
        if (mListener != null) {
            mListener.onWriteUpdate(getProgress(bytesWritten));
        }
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // Each writeTo creates a new counting stream, so writing again restarts the count at zero.
        mOutputStream = new ProgressOutputStream(out, this);
        super.writeTo(mOutputStream);
    }

}
