/*
 * A checkbox that still passes each touch to the superclass but then reports it as not consumed,
 * because the boolean expression always evaluates to false.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A {@link android.widget.CheckBox} that cannot be clicked. To change its state call {@link
 * android.widget.CheckBox#setChecked(boolean)}.
 */
public class NonclickableCheckBox extends AppCompatCheckBox {
  public NonclickableCheckBox(Context context) {
    super(context);
  }

  public NonclickableCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NonclickableCheckBox(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event) && false;
  }
}
