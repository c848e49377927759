/*
 * A compound view with a date label and a time label for one stored Date, which the class treats
 * as GMT. Tapping a label opens a Holo-themed picker seeded from the stored date's GMT fields. The
 * picked values are merged with the unchanged half of the date through DateUtil.makeDateGMT. The
 * labels are then redrawn and the change listener is notified. mDateGMT starts as null, so setDate
 * must run before the labels are shown or tapped.
 */
package com.garvelin.logbook.ui.event;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import androidx.appcompat.view.ContextThemeWrapper;

import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.dialogs.FixedHoloDatePickerDialog;
import com.garvelin.library.dialogs.SpinnerTimePickerDialog;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.util.DateUtil;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class DateTimeView extends RelativeLayout {

    public interface DateChangedListener {
        /**
         * Fired only after a picker selection, never from setDate.
         */
        void onDateChanged(Date newDateGMT);
    }

    public DateTimeView(Context context) {
        super(context);
        initView();
    }

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DateTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public DateTimeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public Date getDate() {
        return mDateGMT;
    }

    public void setDate(Date dateGMT) {
        // Replaces the date and redraws both labels without notifying the listener.
        mDateGMT = dateGMT;
        setDateTimeLabels();
    }

    public void setDateChangeListener(DateChangedListener listener) {
        mDateChangedListener = listener;
    }

    /**
     * Returns the date with its seconds set to zero
     */
    public Date getDateWithZeroSeconds() {
        return DateUtil.getDateWithZeroSeconds(getDate());
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the two labels change state. A disabled label ignores taps, so neither picker can
        // open.
        mDateText.setEnabled(enabled);
        mTimeText.setEnabled(enabled);
    }

    private void initView() {
        // Called from every constructor. The layout is inflated with attach set to true, so its
        // views become children of this layout before findViewById runs.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.date_time_view, this, true);

        mDateText = (GarvelinTextView) findViewById(R.id.note_date_text);
        mTimeText = (GarvelinTextView) findViewById(R.id.note_time_text);

        mDateText.setOnClickListener(view -> showDatePickerDialog());

        mTimeText.setOnClickListener(view -> showTimePickerDialog());
    }

    private void setDateTimeLabels() {
        mTimeText.setText(LocalizedDateUtil.formatDateTime(getContext(), mDateGMT));

        // The date label reads "today" when the stored date falls on the same calendar day as now;
        // otherwise it shows the formatted event date.
        if (DateUtils.isSameDay(DateUtil.getNowGMT(), mDateGMT)) {
            mDateText.setText(getContext().getString(R.string.today));
        } else {
            mDateText.setText(LocalizedDateUtil.formatEventDate(mDateGMT));
        }
    }

    /**
     * Shows date picker dialog
     */
    private void showDatePickerDialog() {
        int year = DateUtil.getYearGMT(mDateGMT);
        int month = DateUtil.getMonthGMT(mDateGMT);
        int dayOfMonth = DateUtil.getDayOfMonthGMT(mDateGMT);
        // The Holo light dialog theme wraps the context so the picker dialog takes that style.
        Context context = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
        DatePickerDialog dialog =
                new FixedHoloDatePickerDialog(
                        context,
                        onDateSetListener,
                        year, month, dayOfMonth);
        DatePicker picker = dialog.getDatePicker();
        picker.setLayoutMode(1);
        dialog.show();
    }

    /**
     * Shows time picker dialog
     */
    private void showTimePickerDialog() {
        int hour = DateUtil.getHourOfDayGMT(mDateGMT);
        int minute = DateUtil.getMinuteGMT(mDateGMT);
        Context context = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
        TimePickerDialog dialog =
            new SpinnerTimePickerDialog(
                    context,
                    onTimeSetListener,
                    hour, minute, DateUtil.is24HourFormat(getContext()));
        // The empty string resource replaces the picker dialog's default title.
        dialog.setTitle(R.string.empty);
        dialog.show();
    }

    /**
     * Keeps the stored hour and minute and replaces only the day. A stored 14:30 on 3 May becomes
     * 14:30 on 10 June after picking 10 June.
     */
    private final DatePickerDialog.OnDateSetListener onDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    int hour = DateUtil.getHourOfDayGMT(mDateGMT);
                    int minute = DateUtil.getMinuteGMT(mDateGMT);
                    mDateGMT = DateUtil.makeDateGMT(year, month, day, hour, minute);
                    setDateTimeLabels();
                    if (mDateChangedListener != null) {
                        mDateChangedListener.onDateChanged(getDate());
                    }
                }
            };

    /**
     * Keeps the stored year, month and day and replaces only the time. A stored 14:30 on 3 May
     * becomes 09:05 on 3 May after picking 09:05.
     */
    private final TimePickerDialog.OnTimeSetListener onTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    int year = DateUtil.getYearGMT(mDateGMT);
                    int month = DateUtil.getMonthGMT(mDateGMT);
                    int day = DateUtil.getDayOfMonthGMT(mDateGMT);
                    mDateGMT = DateUtil.makeDateGMT(year, month, day, hour, minute);
                    setDateTimeLabels();
                    if (mDateChangedListener != null) {
                        mDateChangedListener.onDateChanged(getDate());
                    }
                }
            };

    /**
     * May be null; both pickers check it before notifying.
     */
    private DateChangedListener mDateChangedListener;
    private GarvelinTextView mDateText;
    private GarvelinTextView mTimeText;
    private Date mDateGMT;
    
}
