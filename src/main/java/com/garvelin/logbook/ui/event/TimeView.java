/*
 * Shows a date-time as a tappable localized label and lets the user change only its time of day.
 * setDate stores the value and refreshes the label. Tapping the label opens a spinner time picker
 * seeded with the stored GMT hour and minute. The chosen time is merged into the stored GMT year,
 * month and day, then the label is refreshed and the registered listener is told. The listener
 * fires only from the picker, never from setDate.
 */
package com.garvelin.logbook.ui.event;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.view.ContextThemeWrapper;

import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.dialogs.SpinnerTimePickerDialog;
import com.garvelin.logbook.R;
import com.garvelin.util.DateUtil;

import java.util.Date;

public class TimeView extends RelativeLayout {
  private TextView mTimeText;

  /**
   * Holds whatever setDate last gave or the picker last built. The picker path reads its hour and
   * minute, so it is expected to be set before the label is tapped.
   */
  private Date mDateGMT;

  private TimeView.DateChangedListener mDateChangedListener = null;

  public interface DateChangedListener {
      void onDateChanged(Date newDate);
  }

  public TimeView(Context context) {
      super(context);
      initView();
  }

  public TimeView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initView();
  }

  public TimeView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initView();
  }

  public TimeView(Context context, AttributeSet attrs, int defStyle, int defStyleSecondary) {
      super(context, attrs, defStyle, defStyleSecondary);
      initView();
  }

  private final TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

      @Override
      public void onTimeSet(TimePicker view, int hour, int minute) {
          // Year, month and day are taken from the current value, so only hour and minute change;
          // a stored 09:15 GMT with 18:40 picked becomes 18:40 GMT on the same GMT day.
          int year = DateUtil.getYearGMT(mDateGMT);
          int month = DateUtil.getMonthGMT(mDateGMT);
          int day = DateUtil.getDayOfMonthGMT(mDateGMT);
          mDateGMT = DateUtil.makeDateGMT(year, month, day, hour, minute);
          // The label is refreshed before the listener runs, so the listener sees the view already
          // showing the new time.
          setTimeLabel();
          if(mDateChangedListener != null) {
            mDateChangedListener.onDateChanged(mDateGMT);
          }
      }
  };

  /**
   * Looks up platform views named "minute" and "divider" by resource name and hides them. It is
   * called only after show(), once the dialog's views have been created.
   */
  private void hideDialogViews(SpinnerTimePickerDialog dialog) {
      View hour = dialog.findViewById(getResources().getIdentifier("minute", "id","android"));
      hour.setVisibility(GONE);
      View divider = dialog.findViewById(getResources().getIdentifier("divider", "id", "android"));
      divider.setVisibility(GONE);
  }

  private void initView() {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      inflater.inflate(R.layout.time_view, this, true);

      mTimeText = findViewById(R.id.time_text);
      // The whole label is the only trigger for the picker; there is no other way to open it from
      // this view.
      mTimeText.setOnClickListener(view -> showTimePickerDialog());
  }

  private void setTimeLabel() {
      String newString = LocalizedDateUtil.formatDateTime(getContext(), mDateGMT);
      mTimeText.setText(newString);
  }

  public void setDate(Date date) {
      mDateGMT = date;
      setTimeLabel();
  }

  public Date getDate() {
      return mDateGMT;
  }

  /**
   * Gives the same formatted text as the label, for callers that need the string without reading
   * the TextView.
   */
  public String dateText() {
      return LocalizedDateUtil.formatDateTime(getContext(), mDateGMT);
  }

  private void showTimePickerDialog() {
      int hour = DateUtil.getHourOfDayGMT(mDateGMT);
      int minute = DateUtil.getMinuteGMT(mDateGMT);

      ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
      boolean is24HourFormat = DateUtil.is24HourFormat(getContext());
      SpinnerTimePickerDialog picker = new SpinnerTimePickerDialog(ctw, onTimeSetListener, hour, minute, is24HourFormat);
      // Sets the title to the empty string resource instead of leaving the dialog's default title.
      picker.setTitle(R.string.empty);

      picker.show();
      hideDialogViews(picker);
  }

  /**
   * Keeps a single listener; a later call replaces the earlier one and null stops notifications.
   */
  public void setDateChangeListener(DateChangedListener listener) {
      mDateChangedListener = listener;
  }

}
