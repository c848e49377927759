/*
 * Tracks the dropdown with one flag. performClick sets it and reports the open before the dropdown
 * appears. The first window-focus gain while the flag is set reports the close and clears the
 * flag. A focus gain without a click before it reports nothing, and with no listener set the
 * callbacks are simply skipped.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that tells its listener when its dropdown opens (on click) and closes (when the
 * window gets the focus back from the dropdown).
 */
public class SelectionListenerSpinner extends AppCompatSpinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    private OnSpinnerEventsListener mListener;
    private boolean mOpened = false;

    public SelectionListenerSpinner(Context context) {
        super(context);
    }

    public SelectionListenerSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectionListenerSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        mOpened = true;
        if (mListener != null) {
            mListener.onSpinnerOpened();
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // super runs first so the spinner's own focus handling is unchanged. The flag is cleared
        // before the callback, so a listener that reopens the spinner from onSpinnerClosed starts
        // a fresh open.
        super.onWindowFocusChanged(hasWindowFocus);
        if (mOpened && hasWindowFocus) {
            mOpened = false;
            if (mListener != null) {
                mListener.onSpinnerClosed();
            }
        }
    }
}
