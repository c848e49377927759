package com.garvelin.library.ui;

import android.view.View;

/**
 * "Close" event listener for views with "close" (X) button.
 */
public interface OnCloseListener {

    /**
     * Callback for closing a view.
     * @param v The view to be closed.
     */
    public void onClose(View v);
}
