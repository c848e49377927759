/*
 * A LinearLayout that lets one optional listener watch each touch event reaching its intercept
 * step. The listener only observes: it is called first, and the superclass's intercept decision is
 * still returned.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 *  Forwards intercepted touch events to an optional listener
 */

public class NoteRootLayout extends LinearLayout {

  private InterceptTouchListener mInterceptTouchListener;

  public NoteRootLayout(Context context) {
    super(context);
  }

  public NoteRootLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NoteRootLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {

    // The listener's result is not used, so children keep receiving events as they would without
    // it.
    if (mInterceptTouchListener != null) {
      mInterceptTouchListener.onInterceptTouch(e);
    }

    return super.onInterceptTouchEvent(e);
  }

  public void setInterceptTouchListener(InterceptTouchListener listener) {
    mInterceptTouchListener = listener;
  }

  public interface InterceptTouchListener {
    void onInterceptTouch(MotionEvent e);
  }
}
