/*
 * Callback carrying a new GMT start and end date and its duration.
 */
package com.garvelin.logbook.ui;

import com.garvelin.library.models.TimeFrameDuration;

import java.util.Date;

public interface TimeFrameChangeListener {
	void onTimeFrameChange(Date startDateGMT, Date endDateGMT, TimeFrameDuration timeFrameDuration);
}
