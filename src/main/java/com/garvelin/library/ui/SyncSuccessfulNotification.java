/*
 * A self-hiding banner that reports how many readings a sync delivered. Callers set the count with
 * setNumReadings, which picks a message, and then call show to make the banner visible. Each view
 * keeps one Handler and one hide Runnable. Every show call replaces the pending hide, so the
 * timeout always runs from the latest call. A tap on the banner hides it at once.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garvelin.library.R;

public class SyncSuccessfulNotification extends RelativeLayout {

    private static final int SYNC_NOTIFICATION_TIMEOUT_MS = 5000;

    /**
     * Found in init after the layout is inflated, so setNumReadings must not run before
     * construction finishes.
     */
    private GarvelinTextView mReadingsSyncedTextView;

    private Handler mHandler;
    /**
     * A single shared instance, so removeCallbacks in show can find and drop the earlier posting.
     */
    private Runnable hideNotificationRunnable = () -> {
        setVisibility(GONE);
    };

    public SyncSuccessfulNotification(Context context) {
        super(context);
        init();
    }

    public SyncSuccessfulNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SyncSuccessfulNotification(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor ends here. The layout is inflated into this view itself, and the text view
     * is looked up only after inflation.
     */
    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater)getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_sync_successful_notification, this, true);
        mReadingsSyncedTextView = findViewById(R.id.readings_synced_textview);
        // The no-argument Handler binds to the looper of the constructing thread, so the view must
        // be built on a thread that has one, normally the UI thread.
        mHandler = new Handler();

        setOnClickListener(view -> {
            setVisibility(GONE);
        });
    }

    /**
     * Zero and one get fixed strings. Any other value, including negatives, goes through the
     * format string. For example, 3 formats xx_readings_synced with 3.
     */
    public void setNumReadings(int numReadings) {
        if (numReadings == 0) {
            mReadingsSyncedTextView.setText(R.string.no_new_readings);

        } else if (numReadings == 1) {
            mReadingsSyncedTextView.setText(R.string.one_reading_synced);

        } else {
            String
                    numReadingsString =
                    String.format(
                            getContext().getString(R.string.xx_readings_synced),
                            numReadings);
            mReadingsSyncedTextView.setText(numReadingsString);
        }
    }

    /**
     * Can be called repeatedly. For example, calls at 0 ms and 2000 ms leave only one hide
     * pending, which fires at 7000 ms.
     */
    public void show() {
        setVisibility(VISIBLE);

        // The view hides 5000 ms after the latest call.
        mHandler.removeCallbacks(hideNotificationRunnable);
        mHandler.postDelayed(hideNotificationRunnable, SYNC_NOTIFICATION_TIMEOUT_MS);
    }
}
