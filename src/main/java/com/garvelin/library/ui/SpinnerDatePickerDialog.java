/*
 * Wraps a spinner-style DatePicker as the only content of an alert dialog. The picker is preset to
 * January 1, 1970 when no date is given; otherwise it shows the given date's calendar fields read
 * in GMT. getSelectedDate reads the picker back, and the button helpers take string resource ids.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.library.R;
import com.garvelin.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SpinnerDatePickerDialog extends AlertDialog {
    /**
     * These give January 1, 1970; months are zero-based, as in Calendar and DatePicker.
     */
    private static final int DEFAULT_YEAR = 1970;
    private static final int DEFAULT_MONTH = 0;
    private static final int DEFAULT_DAY = 1;
    private DatePicker mDatePicker;

    public SpinnerDatePickerDialog(Context context, Date defaultDate) {
        super(context);

        mDatePicker = (DatePicker) getLayoutInflater().inflate(R.layout.view_date_picker_spinner, null);

        if (defaultDate == null) {
            mDatePicker.updateDate(DEFAULT_YEAR, DEFAULT_MONTH, DEFAULT_DAY);
        } else {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(defaultDate);
            // Setting the zone after setTime keeps the instant but reads the fields in GMT, so
            // midnight GMT on the 5th shows as the 5th even on a device west of GMT.
            calendar.setTimeZone(DateUtil.TIME_ZONE_GMT);
            mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        setView(mDatePicker);
    }

    public DateUtil.BasicDate getSelectedDate() {
        // The month is passed on zero-based, as the picker returns it.
        return new DateUtil.BasicDate(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
    }

    public void setNegativeButton(int resourceId, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, resourceId, listener);
    }

    public void setNeutralButton(int resourceId, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_NEUTRAL, resourceId, listener);
    }

    public void setPositiveButton(int resourceId, DialogInterface.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, resourceId, listener);
    }

    private void setButton(int buttonId, int resourceId, DialogInterface.OnClickListener listener) {
        // Resolves the string resource, then calls AlertDialog's text-based setButton overload.
        setButton(buttonId,  getContext().getString(resourceId), listener);
    }
}
