/*
 * Lets the user pick a meal tag, a data type (CGM or BG) and a time-frame duration, and turns each
 * change into a start date, a displayed date range and a listener call. Every spinner listener
 * funnels into handleControlChange, which turns off the meal spinner for CGM data, computes the
 * start date from the duration and writes the range text. initialize must be called after
 * construction: it sets the selections, adds the open/close switching between the duration spinner
 * and the range text, and stores the listener. While the duration spinner is closed only the range
 * text is shown; tapping the text opens the spinner.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.library.adapter.MealTagSpinnerAdapter;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;
import com.garvelin.util.DateUtil;

import java.util.Date;

public class TimeFrameControl extends LinearLayout {
	private Spinner mMealSpinner;
	private int mDataToggledCounter;
	private int mTimeFrameChangedCounter;
	private SelectionListenerSpinner mTimeFrameSpinner;
	private GarvelinTextView mTimeFrameTextView;
	private boolean mDataTypeToggled;
	private boolean mTimeFrameChanged;
	private Spinner mTypeSpinner;
	private Date mTimeFrameStartGMT;
	private OnTimeFrameChangeListener mOnTimeFrameChangeListener;
	/**
	 * Each value equals the duration spinner's item position, which is passed to getEnum.
	 */
	public enum TimeFrameDuration {
		ONE_WEEK(0),
		TWO_WEEKS(1),
		THIRTY_DAYS(2),
		SIXTY_DAYS(3),
		NINETY_DAYS(4);

		private final int value;

		TimeFrameDuration(int value){
			this.value = value;
		}

		/**
		 * Positions 0 to 4 map in declaration order; any other value throws
		 * IllegalArgumentException.
		 */
		public static TimeFrameDuration getEnum(int value){
			switch (value){
				case 0:
					return TimeFrameDuration.ONE_WEEK;
				case 1:
					return TimeFrameDuration.TWO_WEEKS;
				case 2:
					return TimeFrameDuration.THIRTY_DAYS;
				case 3:
					return TimeFrameDuration.SIXTY_DAYS;
				case 4:
					return TimeFrameDuration.NINETY_DAYS;
				default:
					throw new IllegalArgumentException();
			}
		}

		public int getValue(){
			return value;
		}
	}

	/**
	 * Passed as the flags argument for both ends of the displayed range.
	 */
	private static final int DATE_FORMAT_MONTH_DAY_FLAGS_GMT = 532504;

	public TimeFrameControl(Context context) {
		super(context);
		initView(context);
	}

	public TimeFrameControl(Context context, AttributeSet attrs){
		super(context, attrs);
		initView(context);
	}

	/**
	 * Each offset is one less than the period's day count (ONE_WEEK passes 6, NINETY_DAYS 89), so
	 * the current day counts as the first day.
	 */
	private Date getTimeFrameStartGMT(TimeFrameDuration timeFrameDuration){
		Date result = null;

		switch(timeFrameDuration){
			case ONE_WEEK:
				result = DateUtil.getDateOfDaysAgoGMT(6);
				break;
			case TWO_WEEKS:
				result = DateUtil.getDateOfDaysAgoGMT(13);
				break;
			case THIRTY_DAYS:
				result = DateUtil.getDateOfDaysAgoGMT(29);
				break;
			case SIXTY_DAYS:
				result = DateUtil.getDateOfDaysAgoGMT(59);
				break;
			case NINETY_DAYS:
				result = DateUtil.getDateOfDaysAgoGMT(89);
				break;
		}

		return result;
	}

	/**
	 * Disabling before the reset to position 0 means the meal listener, which ignores a disabled
	 * spinner, does not handle that reset. The listener receives the meal position, the duration,
	 * the CGM flag and the start date computed here.
	 */
	private void handleControlChange(int mealSpinnerSelection, int timeFrameSpinnerSelection, boolean isCgmData){

		//for CGM data, disable and reset the meal spinner
		if(isCgmData){
			mMealSpinner.setEnabled(false);
			mMealSpinner.setSelection(0);
			mDataTypeToggled = true;
		}
		else
			mMealSpinner.setEnabled(true);

		// Throws IllegalArgumentException if the duration spinner sits at a position above 4.
		TimeFrameDuration timeFrameDuration = TimeFrameDuration.getEnum(timeFrameSpinnerSelection);

		mTimeFrameStartGMT = getTimeFrameStartGMT(timeFrameDuration);

		// The range runs from the computed start to the current GMT time, both formatted with the
		// same flags.
		StringBuilder timeFrame = new StringBuilder(DateUtils.formatDateTime(null, mTimeFrameStartGMT.getTime(), DATE_FORMAT_MONTH_DAY_FLAGS_GMT))
				.append(" - ")
				.append(DateUtils.formatDateTime(null, DateUtil.getNowGMT().getTime(), DATE_FORMAT_MONTH_DAY_FLAGS_GMT));

		mTimeFrameTextView.setText(timeFrame.toString());

		// Stays silent until initialize has stored a listener.
		if(mOnTimeFrameChangeListener != null) {
			mOnTimeFrameChangeListener.onTimeFrameChange(mealSpinnerSelection, timeFrameDuration, isCgmData, mTimeFrameStartGMT);
		}
	}

	private void initView(final Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.time_frame_control, this, true);

		mMealSpinner = findViewById(R.id.time_frame_meal_tag);
		mTypeSpinner = findViewById(R.id.data_type_spinner);
		mTimeFrameSpinner = findViewById(R.id.time_frame_duration);
		mTimeFrameTextView = findViewById(R.id.time_frame_text);

		mMealSpinner.setAdapter(new MealTagSpinnerAdapter(
				context,
				R.layout.simple_spinner,
				getResources().getStringArray(R.array.meal_spinner_items),
				getResources().getStringArray(R.array.time_frame_meal_spinner_items)));

		mMealSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Selections made while the spinner is disabled (CGM data) are ignored.
				if(mMealSpinner.isEnabled())
					handleControlChange(position, mTimeFrameSpinner.getSelectedItemPosition(), isCgmData());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mTimeFrameSpinner.setVisibility(GONE);
			}
		});

		mMealSpinner.setSelection(0);

		// Item order in this array must match TimeFrameDuration values, since the position is
		// converted with getEnum.
		mTimeFrameSpinner.setAdapter(new ArrayAdapter<String>(
				context,
				R.layout.simple_spinner,
				getResources().getStringArray(R.array.time_frame_duration_items)));

		mTimeFrameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				handleControlChange(getMeal(), position, isCgmData());

				// Set after the change is handled.
				mTimeFrameChanged = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				mTimeFrameSpinner.setVisibility(GONE);
			}
		});

		mTimeFrameSpinner.setSelection(0);

		// Position 0 means CGM data and any other position means BG, as isCgmData reads it.
		mTypeSpinner.setAdapter(ArrayAdapter.createFromResource(
				context,
				R.array.cgm_bg_spinner_items,
				R.layout.simple_spinner));

		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				handleControlChange(getMeal(), mTimeFrameSpinner.getSelectedItemPosition(), position == 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Without stored CGM data the type is fixed to BG (position 1) and cannot be changed.
		if(!DatabaseHelper.getHelper(context).hasCgmData()) {
			mTypeSpinner.setSelection(1);
			mTypeSpinner.setEnabled(false);
		}
	}

	private void setTimeFrameSpinnerVisible(){
		mTimeFrameSpinner.setVisibility(VISIBLE);
		mTimeFrameTextView.setVisibility(GONE);
	}

	private void setTimeFrameTextVisible(){
		mTimeFrameSpinner.setVisibility(GONE);
		mTimeFrameTextView.setVisibility(VISIBLE);
	}

	public int getMeal(){
		return mMealSpinner.getSelectedItemPosition();
	}

	public TimeFrameDuration getTimeFrameDuration(){
		return TimeFrameDuration.getEnum(mTimeFrameSpinner.getSelectedItemPosition());
	}

	/**
	 * Call once after construction. The listener is stored after the initial handleControlChange,
	 * so that first update sets the text and meal spinner without notifying it.
	 */
	public void initialize(int meal, TimeFrameDuration timeFrameDuration, OnTimeFrameChangeListener onTimeFrameChangeListener){
		mMealSpinner.setSelection(meal);
		mTimeFrameSpinner.setSelection(timeFrameDuration.getValue());

		// The duration spinner is shown only while its list is open; when it closes the range text
		// takes its place.
		mTimeFrameSpinner.setSpinnerEventsListener(new SelectionListenerSpinner.OnSpinnerEventsListener(){

			@Override
			public void onSpinnerOpened() {
				setTimeFrameSpinnerVisible();
			}

			@Override
			public void onSpinnerClosed() {
				setTimeFrameTextVisible();
			}
		});

		// Tapping the range text opens the duration spinner.
		mTimeFrameTextView.setOnClickListener(view -> mTimeFrameSpinner.performClick());

		handleControlChange(meal, timeFrameDuration.getValue(), isCgmData());

		mOnTimeFrameChangeListener = onTimeFrameChangeListener;
	}

	public boolean isCgmData(){
		return mTypeSpinner.getSelectedItemPosition() == 0;
	}
}
