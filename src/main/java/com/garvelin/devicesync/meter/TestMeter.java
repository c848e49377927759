/*
 * Simulates a blood glucose meter for testing. When a sync starts it shows a dialog where the user
 * either asks for a batch of random readings across a date range or enters one reading by hand.
 * The sync button checks the dialog input, sets the shared counts and the hour step between
 * readings, and schedules a timer task. Every 10 ms that task adds generated entries to the
 * inherited reading, food and medication lists, reports progress, and at the end hides the dialog
 * and completes the sync. Counts, bounds and chosen dates live in static fields, so they outlive
 * instances and persist between syncs.
 */
package com.garvelin.devicesync.meter;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.data.gkmodels.GKEvent;
import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.R;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the date-set callback for both batch date fields; onDateSet decides which field to
 * fill from which one has focus.
 */
public class TestMeter extends TestDevice implements DatePickerDialog.OnDateSetListener {
    public static final String SERIAL_NUMBER = "TESTMETER";

    private static final String DATE_FORMAT = "%d-%d-%d";

    /**
     * Number of random readings in a batch; replaced by the count typed in the dialog, which is at
     * least 1, and read by both timer tasks.
     */
    private static int READINGS_COUNT = 30;
    private static final int FOODS_COUNT = 5;
    private static final int MEDS_COUNT = 5;
    /**
     * Inclusive mg/dL bounds for random readings, changed only when the slider range passes the
     * check in readingInterval.
     */
    private static int MINIMUM_READING = 20;
    private static int MAXIMUM_READING = 550;

    /**
     * Ticks a task runs before completing: 40 at class load, then readings plus 10 for a batch or
     * 1 for a single reading.
     */
    private static int TOTAL_COUNT = READINGS_COUNT + FOODS_COUNT + MEDS_COUNT;
    /**
     * Starts at 40 * 20 = 800 and is passed to the superclass by the constructor, so later
     * reassignments only reach instances built afterwards.
     */
    private static int TESTMETER_TIMEOUT = TOTAL_COUNT * 20;
    /**
     * Static batch/single toggle; showDialog resets it to true, so every dialog opens in batch
     * mode.
     */
    private static boolean mBatchMode = true;

    private static Date mStartDate, mEndDate;
    /**
     * Whole hours between the interval dates, computed in syncStart.
     */
    private static int mHoursBetween;
    /**
     * Hours added to the reading timestamp after each tick; 0 for a single reading.
     */
    private static int mReadingProgress;
    /**
     * Slider values committed on touch release, waiting for readingInterval to check and copy
     * them.
     */
    private static int mStartReading, mEndReading;


    /**
     * Daemon timer that runs the data tasks; once onSyncCancelled cancels it, it accepts no
     * further tasks.
     */
    private Timer mTimer = new Timer(true);
    private DataTimerTask mDataTimerTask;
    private SingleDataTimerTask mSingleDataTimerTask;

    private AlertDialog mDialog;
    private LinearLayout mBatchContainer, mSingleContainer;
    private EditText mReadingCount, mEditStartDate, mEditEndDate, mSingleBgValue;
    private Button mBtnSwitch;
    private TextView mTxtMax, mTxtMin, mSingleDate, mSingleTime;
    private SeekBar mReadingBarMax, mReadingBarMin;

    /**
     * Values picked for a single reading; the two flags gate syncStart until both pickers have
     * been used.
     */
    private static int mSHour, mSMinute, mSYear, mSMonth, mSDay;
    private static boolean mSingleDateEntered, mSingleTimeEntered;

    public TestMeter(SyncHandler syncHandler, SyncDeviceType type) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, TESTMETER_TIMEOUT, type);
    }

    private void chooseDate() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, this, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Returns whichever date is fewer whole days from now as measured by DateUtil, with a tie
     * returning end; it is the starting point for food and medication timestamps, which then step
     * backward.
     */
    private Date getCloser(Date start, Date end) {
        Date now = new Date();
        if (Math.abs(DateUtil.getDifferenceInDays(now, start)) >= Math.abs(DateUtil.getDifferenceInDays(now, end))) {
            return end;
        }
        return start;
    }

    /**
     * Builds a local midnight Date; the deprecated constructor takes the year minus 1900 and a
     * zero-based month, which DatePicker already reports.
     */
    private Date getDateFromDatePicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();
        return new Date(year - 1900, month, day);
    }

    /**
     * Clears mDialog only when it was showing, so a created but hidden dialog stays referenced.
     */
    private void hideDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Inclusive on both ends: nextInt(max - min + 1) yields 0..max-min and is shifted by min, e.g.
     * 90 and 155 give one of 66 values.
     */
    private static int randInt(int min, int max) {
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    /**
     * Copies the slider range into the reading bounds only when the minimum is strictly below the
     * maximum. Otherwise the max bar moves to position 13, which scaleResult maps to 155, and the
     * previous bounds stay; mEndReading itself is unchanged because only onStopTrackingTouch
     * writes it.
     */
    private void readingInterval() {
        int start = mStartReading;
        int end = mEndReading;
        if (start >= end) {
            Toast.makeText(context, "Please choose greater maximum number", Toast.LENGTH_SHORT).show();
            mReadingBarMax.setProgress(13);
        } else {
            MINIMUM_READING = start;
            MAXIMUM_READING = end;
        }
    }

    /**
     * Clearing both dates makes syncStart fall back to its default range; the count field shows
     * the current batch count.
     */
    private void resetInterval() {
        mStartDate = null;
        mEndDate = null;
        mEditStartDate.setText("");
        mEditEndDate.setText("");
        mReadingCount.setText(String.valueOf(READINGS_COUNT));
    }

    /**
     * Builds a new dialog on every call and rebinds all view fields; the slider values are reset
     * to 90 and 155 and the interval cleared before the listeners are attached.
     */
    private void showDialog() {
        mBatchMode = true;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_testmeter, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        mBatchContainer = v.findViewById(R.id.batchContainer);
        mSingleContainer = v.findViewById(R.id.singleContainer);
        mEditStartDate = v.findViewById(R.id.startDate);
        mEditEndDate = v.findViewById(R.id.endDate);
        mReadingCount = v.findViewById(R.id.readingCount);
        mReadingBarMax = v.findViewById(R.id.readingBarMax);
        mReadingBarMin = v.findViewById(R.id.readingBarMin);
        Button buttonSync = v.findViewById(R.id.buttonSync);
        mBtnSwitch = v.findViewById(R.id.buttonSwitch);
        mTxtMax = v.findViewById(R.id.txtMax);
        mTxtMin = v.findViewById(R.id.txtMin);
        mSingleDate = v.findViewById(R.id.singleDate);
        mSingleTime = v.findViewById(R.id.singleTime);
        mSingleBgValue = v.findViewById(R.id.singleBgValue);

        // TYPE_NULL keeps the keyboard from editing the date fields, so their text comes only from
        // the pickers or syncStart, in the month-day-year form of DATE_FORMAT.
        mEditStartDate.setInputType(InputType.TYPE_NULL);
        mEditEndDate.setInputType(InputType.TYPE_NULL);
        mEndReading = 155;
        mStartReading = 90;
        resetInterval();

        // Both fields open the same picker; onDateSet tells them apart by focus.
        mEditStartDate.setOnClickListener(view -> {
            chooseDate();
        });

        mEditEndDate.setOnClickListener(view -> {
            chooseDate();
        });

        // Each bar gets its own listener instance, so the progress one holds never mixes with the
        // other bar's.
        mReadingBarMax.setOnSeekBarChangeListener(new ChangeListener());
        mReadingBarMin.setOnSeekBarChangeListener(new ChangeListener());

        mSingleDate.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // The zero-based month passes straight to Date, and 1900 is subtracted for the
            // deprecated Date year.
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, (datePicker, select_year, select_month, select_day) -> {
                mSingleDateEntered = true;
                mSYear = select_year;
                mSMonth = select_month;
                mSDay = select_day;
                Date date = new Date(select_year - 1900, select_month, select_day);
                mSingleDate.setText(LocalizedDateUtil.formatLocalDate(date));
            }, year, month, day);
            datePickerDialog.show();
        });

        mSingleTime.setOnClickListener(view -> {
            // The flag is set only once a time is chosen.
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, (timePicker, select_hour, select_minute) -> {
                mSingleTimeEntered = true;
                mSHour = select_hour;
                mSMinute = select_minute;
                // Values are not zero-padded, so 9 and 5 show as 9:5.
                mSingleTime.setText(String.format("%s:%s", Integer.toString(select_hour), Integer.toString(select_minute)));
            }, hour, minute, true);
            timePickerDialog.show();
        });

        buttonSync.setOnClickListener(view -> {
            syncStart();
        });

        // The button label names the mode a press switches to, not the current one.
        mBtnSwitch.setOnClickListener(view -> {
            mBatchMode = !mBatchMode;
            if (mBatchMode) {
                mBtnSwitch.setText("Single");
                mSingleContainer.setVisibility(View.GONE);
                mBatchContainer.setVisibility(View.VISIBLE);
            } else {
                mBtnSwitch.setText("Random");
                mSingleContainer.setVisibility(View.VISIBLE);
                mBatchContainer.setVisibility(View.GONE);
            }
        });

        builder.setView(v);
        mDialog = builder.create();
        mDialog.show();
    }

    private void syncStart() {
        if (mBatchMode) {
            // Runs first, so a rejected slider range leaves the previous bounds in place for this
            // sync.
            readingInterval();
            // An empty, unparsable or non-positive count is rejected before it is stored.
            int count;
            try {
                count = Integer.parseInt(mReadingCount.getText().toString());
            } catch (NumberFormatException e) {
                count = 0;
            }
            if (count < 1) {
                Toast.makeText(context, "Please enter a reading count greater than zero", Toast.LENGTH_SHORT).show();
                return;
            }
            READINGS_COUNT = count;
            // With no chosen start, the range begins 14 days before now, written into the field so
            // that updateDates reads the same day back.
            if (mStartDate == null) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, -14);
                mEditStartDate.setText(String.format(DATE_FORMAT, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR)));
                mStartDate = c.getTime();
            }
            // A missing end defaults to now when the start lies before it; a start in the future
            // clears the start field and aborts.
            if (mEndDate == null) {
                Calendar c = Calendar.getInstance();
                if (mStartDate.before(c.getTime())) {
                    mEditEndDate.setText(String.format(DATE_FORMAT, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR)));
                    mEndDate = c.getTime();
                } else if (mStartDate.after(c.getTime())) {
                    Toast.makeText(context, "Please choose correct start date of interval", Toast.LENGTH_SHORT).show();
                    mEditStartDate.setText("");
                    return;
                }
            }
            // Re-parses both dates from the field text, so the stored dates follow what the fields
            // show.
            updateDates();
            if (mStartDate.after(mEndDate)) {
                resetInterval();
                Toast.makeText(context, "Please choose correct dates of interval", Toast.LENGTH_SHORT).show();
                return;
            }
            Calendar instance = Calendar.getInstance();
            // Moves the end to 23:59 of its day, keeping the current seconds; only an end equal to
            // the instant just read is left alone.
            if (!mEndDate.equals(instance.getTime())) {
                Calendar future = Calendar.getInstance();
                future.set(mEndDate.getYear() + 1900, mEndDate.getMonth(), mEndDate.getDate(), 23, 59);
                mEndDate = future.getTime();
            }
            // With 30 readings the task runs 40 ticks: ticks 1-5 add a reading, a food and a
            // medication, ticks 6-30 a reading only, and ticks 31-40 only report progress.
            TOTAL_COUNT = READINGS_COUNT + 10;
            // Calls the superclass start, not this class's override, which would show the dialog
            // again.
            super.onSyncStart();
            TESTMETER_TIMEOUT = TOTAL_COUNT * 25;
            // Range hours divided by the count give the step, rounded down; e.g. 360 hours and 30
            // readings give 12, so readings fall 0 to 348 hours after the start. Fewer hours than
            // readings give a step of 0, and all readings share the start time.
            mHoursBetween = Math.abs(DateUtil.getDifferenceInSeconds(mStartDate, mEndDate) / 3600);
            mReadingProgress = mHoursBetween / READINGS_COUNT;
            // Readings walk forward from the start; foods and medications begin at whichever
            // endpoint is nearer today and walk backward.
            mDataTimerTask = new DataTimerTask(mStartDate, getCloser(mStartDate, mEndDate));
            // Fixed-rate ticks every 10 ms starting at once; each tick adds at most one reading.
            mTimer.scheduleAtFixedRate(mDataTimerTask, 0, 10);
            progressChanged(0, TOTAL_COUNT);
        } else {
            if (mSingleDateEntered && mSingleTimeEntered && !mSingleBgValue.getText().toString().equals("")) {
                int bgValue = Integer.parseInt(mSingleBgValue.getText().toString());
                if (bgValue < 20 || bgValue > 300) {
                    Toast.makeText(context, "Enter bg value between 20 and 300", Toast.LENGTH_LONG).show();
                } else {
                    // Builds the timestamp in GMT from the picked fields with seconds set to 1;
                    // milliseconds keep the current value because only these fields are set.
                    GregorianCalendar c = new GregorianCalendar();
                    c.setTimeZone(DateUtil.TIME_ZONE_GMT);
                    c.set(Calendar.YEAR, mSYear);
                    c.set(Calendar.MONTH, mSMonth);
                    c.set(Calendar.DAY_OF_MONTH, mSDay);
                    c.set(Calendar.HOUR_OF_DAY, mSHour);
                    c.set(Calendar.MINUTE, mSMinute);
                    c.set(Calendar.SECOND, 1);
                    // TOTAL_COUNT 1 and a zero step make the task add the reading and complete on
                    // its first tick; READINGS_COUNT is always at least 1, so the reading guard
                    // passes.
                    TOTAL_COUNT = 1;
                    super.onSyncStart();
                    TESTMETER_TIMEOUT = TOTAL_COUNT * 25;
                    mReadingProgress = 0;
                    mSingleDataTimerTask = new SingleDataTimerTask(Integer.parseInt(mSingleBgValue.getText().toString()), c);
                    mTimer.scheduleAtFixedRate(mSingleDataTimerTask, 0, 10);
                    progressChanged(0, TOTAL_COUNT);
                }
            } else
                Toast.makeText(context, "Please enter date, time and bg value before syncing single reading", Toast.LENGTH_LONG).show();
        }
    }

    private static int randomBgValue(int min, int max) {
        return randInt(min, max);
    }

    private void updateDates() {
        mStartDate = LocalizedDateUtil.getDateFromAmericanString(mEditStartDate.getText().toString());
        mEndDate = LocalizedDateUtil.getDateFromAmericanString(mEditEndDate.getText().toString());
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if (mEditStartDate.isFocused()) {
            mEditStartDate.setText(String.format(DATE_FORMAT, month + 1, day, year));
            mStartDate = getDateFromDatePicker(datePicker);
        } else if (mEditEndDate.isFocused()) {
            mEditEndDate.setText("");
            if (mStartDate != null) {
                if (mStartDate.before(getDateFromDatePicker(datePicker))) {
                    mEditEndDate.setText(String.format(DATE_FORMAT, month + 1, day, year));
                    mEndDate = getDateFromDatePicker(datePicker);
                } else {
                    Toast.makeText(context, "Please choose greater date", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "Please choose start date first", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSyncCancelled(boolean silently) {
        // Stops the sync, closes the dialog and cancels the timer; Timer.cancel is final, so this
        // instance's mTimer takes no further tasks.
        super.onSyncCancelled(silently);
        hideDialog();
        mTimer.cancel();
        mTimer.purge();
    }

    /**
     * Only mg/dL is supported. showDialog is posted to the main looper, where Android views are
     * built; the local Handler shadows the syncHandler field.
     */
    @Override
    public void onSyncStart() {
        stopReceiveTimer();
        if (checkUnits(BloodGlucoseUnits.MGDL)) {
            Context context = syncHandler.getContext();
            Handler syncHandler = new Handler(context.getMainLooper());
            syncHandler.post(() -> {
                showDialog();
            });
        } else {
            error(SyncDeviceError.INCOMPATIBLE_UNITS);
        }
    }

    /**
     * Static accessors give the inner classes access to the instance's views and the static
     * counters.
     */
    static SeekBar getReadingBarMax(TestMeter testMeter) {
        return testMeter.mReadingBarMax;
    }

    static SeekBar getReadingBarMin(TestMeter testMeter) {
        return testMeter.mReadingBarMin;
    }

    static TextView getTxtMax(TestMeter testMeter) {
        return testMeter.mTxtMax;
    }

    static TextView getTxtMin(TestMeter testMeter) {
        return testMeter.mTxtMin;
    }

    static void hideMeterDialog(TestMeter testMeter) {
        testMeter.hideDialog();
    }

    static int getMaximumReading() {
        return MAXIMUM_READING;
    }

    static int getMinimumReading() {
        return MINIMUM_READING;
    }

    static int getReadingsCount() {
        return READINGS_COUNT;
    }

    static int getTotalCount() {
        return TOTAL_COUNT;
    }

    static int getReadingProgress() {
        return mReadingProgress;
    }

    static void setStartReading(int reading) {
        mStartReading = reading;
    }

    static void setEndReading(int reading) {
        mEndReading = reading;
    }

    /**
     * Shows the scaled value while a bar is dragged and commits it to the start or end reading on
     * release.
     */
    private class ChangeListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Last scaled value seen by this listener, committed on touch release.
         */
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int seekbarPosition, boolean fromUser) {
            if (seekBar.equals(TestMeter.getReadingBarMin(TestMeter.this))) {
                TestMeter.getTxtMin(TestMeter.this).setText(String.format("Value - %d", scaleResult(seekbarPosition)));
                progress = scaleResult(seekbarPosition);
            } else if (seekBar.equals(TestMeter.getReadingBarMax(TestMeter.this))) {
                TestMeter.getTxtMax(TestMeter.this).setText(String.format("Value - %d", scaleResult(seekbarPosition)));
                progress = scaleResult(seekbarPosition);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.equals(TestMeter.getReadingBarMin(TestMeter.this))) {
                TestMeter.setStartReading(progress);
            } else if (seekBar.equals(TestMeter.getReadingBarMax(TestMeter.this))) {
                TestMeter.setEndReading(progress);
            }
        }

        /**
         * Position p maps to 90 + 5p, e.g. 0 gives 90 and 13 gives 155.
         */
        private int scaleResult(int seekbarPosition) {
            return 90 + (seekbarPosition * 5);
        }
    }

    private class DataTimerTask extends TimerTask {

        /**
         * Cursor for reading timestamps, moving forward by the hour step.
         */
        private final GregorianCalendar calendarGMT;
        /**
         * Cursor for food and medication timestamps, moving backward by random hours.
         */
        private final GregorianCalendar calendarFME;
        private int mProgress = 0;
        private final Random random = new Random();

        @SuppressWarnings("ConstantConditions")
        public DataTimerTask(Date start, Date end) {
            this.calendarGMT = new GregorianCalendar();
            this.calendarGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);
            this.calendarGMT.setTime(start);
            this.calendarFME = new GregorianCalendar();
            this.calendarFME.setTimeZone(DateUtil.TIME_ZONE_GMT);
            this.calendarFME.setTime(end);
            meterReadings = new LinkedList<>();
            meterFoods = new LinkedList<>();
            meterMedications = new LinkedList<>();
            meterDateGMT = DateUtil.getNowGMT();
            serialNumber = SERIAL_NUMBER;
            initializeMeterSync(false);
        }

        @Override
        public void run() {
            // Restarts the inherited receive timer on every tick.
            resetReceiveTimer(getReceiveTimeout());
            // Pre-increment makes the first tick index 1, which also serves as meterIndex.
            if (++mProgress <= TestMeter.getReadingsCount()) {
                GKReading reading = new GKReading();
                reading.bg = ConversionUtil.mgdlToInternal(randomBgValue(MINIMUM_READING, MAXIMUM_READING));
                reading.timestampGMT = this.calendarGMT.getTime();
                // Random combination of meter and user meal tags
                switch (random.nextInt(8)) {
                    case 1:
                        reading.meterMealTag = 2;
                        reading.userMealTag = 0;
                        break;
                    case 2:
                        reading.meterMealTag = 1;
                        reading.userMealTag = 0;
                        break;
                    case 3:
                        reading.meterMealTag = 0;
                        reading.userMealTag = 2;
                        break;
                    case 4:
                        reading.meterMealTag = 0;
                        reading.userMealTag = 1;
                        break;
                    default:
                        reading.meterMealTag = 0;
                        reading.userMealTag = 0;
                        break;
                }
                // One chance in seven of marking the reading controlled.
                if (random.nextInt(7) == 0) {
                    reading.setControlled();
                }
                reading.meterIndex = mProgress;
                meterReadings.add(reading);
                logger.d(Logging.Tags.METER, "Reading " + mProgress + " of " + TestMeter.getTotalCount() + ": " + DateUtil.formatDateGMT(reading.timestampGMT) + ", " + ConversionUtil.internalToMgdl(reading.bg.intValue()) + " mg/dL, controlled = " + reading.isControlled());
            }
            // Add foods, each one a random number of hours earlier than the previous entry
            if (mProgress <= FOODS_COUNT) {
                GKFood food = new GKFood();
                food.carbs = random.nextFloat() * 100;
                food.name = "Food " + random.nextInt(100000);
                food.timestampGMT = this.calendarFME.getTime();
                meterFoods.add(food);
                // Steps back 0-11 hours; a 0 gives the next entry the same timestamp.
                this.calendarFME.add(Calendar.HOUR_OF_DAY, random.nextInt(12) * (-1));
            }
            // Add medications, each one a random number of hours earlier than the previous entry
            if (mProgress <= MEDS_COUNT) {
                // Medications share the food cursor, so foods and medications interleave backward
                // from one starting point.
                GKEvent med = GKMedication.newInstance(
                        "Medication " + random.nextInt(100000),
                        random.nextDouble() * 10,
                        "units",
                        "Insulin");
                med.timestampGMT = this.calendarFME.getTime();
                ((List) meterMedications).add(med);
                this.calendarFME.add(Calendar.HOUR_OF_DAY, random.nextInt(12) * (-1));
            }
            // Advances by the step even on ticks that add no reading.
            this.calendarGMT.add(Calendar.HOUR_OF_DAY, TestMeter.getReadingProgress());
            progressChanged(mProgress, TestMeter.getTotalCount());
            // On the final tick the dialog is hidden and the task cancelled before complete()
            // runs.
            if (mProgress >= TestMeter.getTotalCount()) {
                hideMeterDialog(TestMeter.this);
                cancel();
                complete();
            }
        }
    }

    /**
     * Adds the one hand-entered reading; only meterReadings is replaced, and the food and
     * medication lists are left as they were.
     */
    private class SingleDataTimerTask extends TimerTask {

        private final GregorianCalendar calendarGMT;
        private int mProgress = 0;
        private final int bgValue;

        @SuppressWarnings("ConstantConditions")
        public SingleDataTimerTask(int bgValue, GregorianCalendar c) {
            this.bgValue = bgValue;
            this.calendarGMT = c;
            meterReadings = new LinkedList<>();
            meterDateGMT = DateUtil.getNowGMT();
            serialNumber = SERIAL_NUMBER;
            initializeMeterSync(false);
        }

        @Override
        public void run() {
            resetReceiveTimer(getReceiveTimeout());
            if (++mProgress <= TestMeter.getReadingsCount()) {
                GKReading reading = new GKReading();
                reading.bg = ConversionUtil.mgdlToInternal(bgValue);
                reading.timestampGMT = this.calendarGMT.getTime();
                reading.meterMealTag = 0;
                reading.userMealTag = 0;
                reading.meterIndex = mProgress;
                meterReadings.add(reading);
                logger.d(Logging.Tags.METER, "Reading " + mProgress + " of " + TestMeter.getTotalCount() + ": " + DateUtil.formatDateGMT(reading.timestampGMT) + ", " + ConversionUtil.internalToMgdl(reading.bg.intValue()) + " mg/dL, controlled = " + reading.isControlled());
            }
            // Adds zero hours, since syncStart sets the step to 0 for a single reading.
            this.calendarGMT.add(Calendar.HOUR_OF_DAY, TestMeter.getReadingProgress());
            progressChanged(mProgress, TestMeter.getTotalCount());
            if (mProgress >= TestMeter.getTotalCount()) {
                hideMeterDialog(TestMeter.this);
                cancel();
                complete();
            }
        }
    }
}
