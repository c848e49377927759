/*
 * Edit text whose background tint follows focus. Every constructor applies the unfocused border
 * colour, and each focus change re-applies the colour for the new state through a colour filter on
 * the background drawable.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.garvelin.logbook.R;

public class ActivationEditText extends AppCompatEditText {
  public ActivationEditText(Context context) {
    super(context);
    init();
  }

  private void init() {
    updateTint(false);
  }

  private void updateTint(boolean hasFocus) {
    int color = ContextCompat.getColor(getContext(), hasFocus ? R.color.onSurfaceSecondary : R.color.borderPrimary);
    // SRC_ATOP recolours only the drawable's opaque pixels, so the background keeps its shape and
    // changes colour.
    getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    // The super call comes first, so normal focus handling finishes before the tint changes.
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    updateTint(focused);
  }

  public ActivationEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ActivationEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
}
