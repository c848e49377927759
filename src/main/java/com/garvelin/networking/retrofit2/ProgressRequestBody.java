/*
 * Request body that streams a file to the sink, reports progress on the main thread, and gives the
 * file's length as its content length. writeTo reads up to 2048 bytes at a time, flushes each
 * chunk, and posts a ProgressUpdater with the running total. The source is closed in finally even
 * when a read fails.
 */
package com.garvelin.networking.retrofit2;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {

  private static final int DEFAULT_BUFFER_SIZE = 2048;

  private File mFile;
  private ProgressListener mListener;
  private final MediaType mContentType;

  public ProgressRequestBody(MediaType contentType, File file, ProgressListener listener) {
    mFile = file;
    mListener = listener;
    mContentType = contentType;
  }

  @Override
  public long contentLength() {
    return mFile.length();
  }

  @Override
  public MediaType contentType() {
    return mContentType;
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {

    // Progress is posted to the main looper so updateProgress runs on the main thread instead of
    // the thread OkHttp writes on.
    Handler handler = new Handler(Looper.getMainLooper());

    Source source = null;
    try {
      source = Okio.source(mFile);
      long total = contentLength();
      long uploaded = 0;

      // Each pass moves up to DEFAULT_BUFFER_SIZE bytes into the sink's buffer. The flush pushes
      // them onward, so uploaded counts bytes handed to the sink rather than merely buffered.
      for (long read; (read = source.read(sink.buffer(), DEFAULT_BUFFER_SIZE)) != -1; ) {

        uploaded += read;
        sink.flush();

        handler.post(new ProgressUpdater(uploaded, total));

      }
    } finally {
      Util.closeQuietly(source);
    }
  }

  private class ProgressUpdater implements Runnable {
    private long mBytesUploaded;
    private long mTotal;

    public ProgressUpdater(long bytesUploaded, long total) {
      mBytesUploaded = bytesUploaded;
      mTotal = total;
    }

    @Override
    public void run() {
      if(mListener != null) {
        // Multiplies before dividing to keep integer precision: 1024 of 4096 bytes gives 102400 /
        // 4096 = 25. An empty file posts no updates, so mTotal is never zero here.
        mListener.updateProgress((int) ((100 * mBytesUploaded) / mTotal));
      }
    }
  }
}
