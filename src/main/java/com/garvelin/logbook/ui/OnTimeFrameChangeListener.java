/*
 * Callback receiving day offset, duration, now flag and anchor date.
 */
package com.garvelin.logbook.ui;

import java.util.Date;

public interface OnTimeFrameChangeListener {
  void onTimeFrameChange(int dayOffset, TimeFrameControl.TimeFrameDuration timeFrameDuration, boolean isNow, Date anchor);
}
