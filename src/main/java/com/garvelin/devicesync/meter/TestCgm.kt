/*
 * Simulates a continuous glucose monitor sync by generating random readings and events over a date
 * range the user picks. When the sync starts, a dialog is posted to the main thread, and its sync
 * button fills in defaults, clamps the bounds, stores the settings in the shared fields and calls
 * startSync. startSync schedules a DataTimerTask that runs every 5 ms on the timer's thread. On
 * each tick it appends at most one EGV, one meter reading and one set of carb, insulin, exercise
 * and health events, and reports progress until the items added reach totalCount. syncComplete
 * then packages the lists with the device record for the sync handler, and cancelling stops the
 * timer for good, since a cancelled java.util.Timer cannot take new tasks.
 */
package com.garvelin.devicesync.meter

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.garvelin.data.gkmodels.cgms.GKCgm
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent
import com.garvelin.data.gkmodels.cgms.GKCgmExerciseEvent
import com.garvelin.data.gkmodels.cgms.GKCgmHealthEvent
import com.garvelin.data.gkmodels.cgms.GKCgmInsulinEvent
import com.garvelin.data.gkmodels.cgms.GKCgmMeterReading
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.TrendArrow
import com.garvelin.devicesync.R
import com.garvelin.devicesync.metersync.CgmSyncParameters
import com.garvelin.devicesync.metersync.SyncHandler
import com.garvelin.localpersistence.SharedPreferencesUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.ConversionUtil
import com.garvelin.util.DateUtil
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.SyncDeviceError
import com.garvelin.util.exception.TransportNotSupportedException
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.Throws

class TestCgm @Throws(
    MeterNotSupportedException::class,
    TransportNotSupportedException::class
)
constructor(
    syncHandler: SyncHandler?,
    syncDeviceType: SyncDeviceType
) : TestDevice(syncHandler, syncDeviceType) {
    /**
     * Runs on the timer thread; progress counts one step per EGV, one per meter reading and one
     * per four-event set, matching how totalCount is summed.
     */
    private inner class DataTimerTask : TimerTask() {
        private var progress = 0

        /**
         * Runs when startSync builds the task, so the serial number is set and units are checked
         * before the first tick; generated values are whole mg/dL numbers, so any other units are
         * reported as INCOMPATIBLE_UNITS.
         */
        init {
            serialNumber = cgm.serialNumber
            if (!checkUnits(BloodGlucoseUnits.MGDL)) {
                error(SyncDeviceError.INCOMPATIBLE_UNITS)
            }
        }

        private fun addTestCgmReading() {
            // The list size before adding is the reading's index, which picks its slot in the date
            // range.
            val readingReportedDate: Date =
                getDateForNextEvent(cgmMeterReadings.size, numOfReadings)
            // The same date fills all three date arguments; the value is a whole mg/dL number
            // between minReading and maxReading, passed through mgdlToInternal.
            val testReading = GKCgmMeterReading(
                ConversionUtil.mgdlToInternal(
                    nextInt(
                        random, minReading,
                        maxReading
                    ).toDouble()
                ),
                readingReportedDate,
                readingReportedDate, readingReportedDate
            )
            cgmMeterReadings.add(testReading)
            progress++
        }

        private fun addTestEgv() {
            val egvReportedDate: Date = getDateForNextEvent(egvs.size, numOfEgvs)

            // Every generated EGV has a flat trend arrow and shares one date for both date
            // arguments.
            val testEgv = GKEgv(
                ConversionUtil.mgdlToInternal(nextInt(random, minEgv, maxEgv).toDouble()),
                TrendArrow.FLAT,
                egvReportedDate,
                egvReportedDate
            )
            egvs.add(testEgv)
            progress++
        }

        private fun addOtherEvents() {
            // The carbs list size indexes all four kinds, since the four lists grow together and
            // each set shares one date.
            val reportedDate: Date =
                getDateForNextEvent(carbsEvents.size, numOfOtherEvents)

            val testCarbsEvent = GKCgmCarbsEvent(
                SAMPLE_CARB_VALUES[random.nextInt(SAMPLE_CARB_VALUES.size)].toFloat(),
                reportedDate, reportedDate, reportedDate
            )
            carbsEvents.add(testCarbsEvent)

            val testInsulinEvent = GKCgmInsulinEvent(
                SAMPLE_INSULIN_VALUES[random.nextInt(SAMPLE_INSULIN_VALUES.size)],
                reportedDate, reportedDate, reportedDate
            )
            insulinEvents.add(testInsulinEvent)

            val testExerciseEvent = GKCgmExerciseEvent(
                SAMPLE_CARB_VALUES[random.nextInt(SAMPLE_CARB_VALUES.size)].toInt(),
                EXERCISE_INTENSITIES[random.nextInt(EXERCISE_INTENSITIES.size)],
                reportedDate, reportedDate, reportedDate
            )
            exerciseEvents.add(testExerciseEvent)

            val testHealthEvent = GKCgmHealthEvent(
                HEALTH_TYPES[random.nextInt(HEALTH_TYPES.size)],
                reportedDate, reportedDate, reportedDate
            )
            healthEvents.add(testHealthEvent)

            // One progress step per four-event set, which is why numOfOtherEvents itself, not four
            // times it, goes into totalCount.
            progress++
        }

        // Spreads events evenly between startDate and endDate.
        private fun getDateForNextEvent(numberOfEvents: Int, totalCount: Int): Date {
            // The product is Long, because the Int index times the Long span widens. Example: a
            // 14-day span of 1,209,600,000 ms with 20 EGVs puts EGV 5 at 302,400,000 ms (3.5 days)
            // after startDate. The last index is totalCount - 1, so no event lands on endDate.
            // Callers only reach this while size < totalCount, so totalCount is at least 1 here.
            val timespanInMillis = endDate.time - startDate.time
            return Date(
                startDate.time +
                        numberOfEvents * timespanInMillis / totalCount
            )
        }

        override fun run() {
            // Restarts the inherited receive timer on every tick; onSyncStart stopped it while the
            // dialog was open.
            resetReceiveTimer(receiveTimeout)
            // Kinds with smaller counts finish first. Example: 20 EGVs, 20 readings and 14 event
            // sets give totalCount 54. After 14 ticks progress is 42, and ticks 15 to 20 add two
            // each, reaching 54.
            if (egvs.size < numOfEgvs) {
                addTestEgv()
            }
            if (cgmMeterReadings.size < numOfReadings) {
                addTestCgmReading()
            }
            if (carbsEvents.size < numOfOtherEvents) {
                addOtherEvents()
            }
            progressChanged(progress, totalCount)
            // If all counts are zero, totalCount is 0 and the first tick completes at once.
            // Cancelling the task first stops later ticks from appending after completion.
            if (progress >= totalCount) {
                this.cancel()
                complete()
            }
        }
    }

    private val cgm: GKCgm
    /**
     * Filled by DataTimerTask and handed to CgmSyncParameters by syncComplete; nothing in this
     * class clears these lists.
     */
    private val carbsEvents: ArrayList<GKCgmCarbsEvent> = ArrayList()
    private val exerciseEvents: ArrayList<GKCgmExerciseEvent> =
        ArrayList()
    private val healthEvents: ArrayList<GKCgmHealthEvent> = ArrayList()
    private val insulinEvents: ArrayList<GKCgmInsulinEvent> =
        ArrayList()
    private val cgmMeterReadings: ArrayList<GKCgmMeterReading> =
        ArrayList()
    private val egvs: ArrayList<GKEgv> = ArrayList()
    private val random = Random()
    /**
     * A daemon timer, so its thread does not keep the process alive; after onSyncCancelled cancels
     * it, it cannot schedule again.
     */
    private val timer: Timer = Timer(true)
    private var dataTimerTask: DataTimerTask? = null
    /**
     * chooseDate writes into these Date objects in place, while the sync button may replace them
     * with new ones.
     */
    private var startDate: Date = Date()
    private var endDate: Date = Date()
    private var minReading = 0
    private var maxReading = 0
    private var minEgv = 0
    private var maxEgv = 0
    private var numOfReadings = 0
    private var numOfEgvs = 0
    private var numOfOtherEvents = 0
    /**
     * Sum of numOfReadings, numOfEgvs and numOfOtherEvents; the task compares progress against it.
     */
    private var totalCount = 0

    /**
     * The picker opens at today's date, not at the given date. The chosen day keeps the current
     * time of day, because dateCalendar starts from now. The passed Date is changed in place, so
     * the startDate or endDate field sees the choice.
     */
    private fun chooseDate(dateEditText: EditText, date: Date) {
        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        DatePickerDialog(
            context,
            { view, year, monthOfYear, dayOfMonth ->
                val dateCalendar = Calendar.getInstance()
                dateCalendar[Calendar.YEAR] = year
                dateCalendar[Calendar.MONTH] = monthOfYear
                dateCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                date.time = dateCalendar.time.time
                // Calendar months are zero-based, hence + 1, so monthOfYear 0 shows as month 1, in
                // month-day-year order.
                val dateString = String.format(DATE_FORMAT, monthOfYear + 1, dayOfMonth, year)
                dateEditText.setText(dateString)
            },
            year,
            month,
            day
        ).show()
    }

    /**
     * Both bounds are inclusive. Example: min 39, max 401 gives nextInt(363) + 39, that is
     * 39..401. If min exceeds max, the two bounds are used in swapped order.
     */
    private fun nextInt(random: Random, min: Int, max: Int): Int {
        return random.nextInt(Math.abs(max - min) + 1) + minOf(min, max)
    }

    private fun showDialog() {
        val layoutInflater = LayoutInflater.from(context)
        val dialogView = layoutInflater.inflate(R.layout.dialog_testcgm, null)
        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(dialogView)
        val dialog = dialogBuilder.create()

        val startEditText =
            dialogView.findViewById<View>(R.id.startDateEditText) as EditText
        val endEditText =
            dialogView.findViewById<View>(R.id.endDateEditText) as EditText
        val syncButton = dialogView.findViewById<View>(R.id.buttonSync) as Button
        val readingCountEditText =
            dialogView.findViewById<View>(R.id.readingCount) as EditText
        val minReadingEditText =
            dialogView.findViewById<View>(R.id.minReadingEditText) as EditText
        val minEgvEditText = dialogView.findViewById<View>(R.id.minEgvEditText) as EditText
        val egvCountEditText = dialogView.findViewById<View>(R.id.egvCount) as EditText
        val maxEgvEditText = dialogView.findViewById<View>(R.id.maxEgvEditText) as EditText
        val maxReadingEditText =
            dialogView.findViewById<View>(R.id.maxReadingEditText) as EditText
        // The lambdas read startDate and endDate at click time, so they target whichever Date
        // object the field holds then.
        startEditText.setOnClickListener { chooseDate(startEditText, startDate) }
        endEditText.setOnClickListener { chooseDate(endEditText, endDate) }
        syncButton.setOnClickListener {
            val calendar = Calendar.getInstance()
            // An empty end date becomes now; this must run before the start default, which is
            // derived from endDate.
            if (endEditText.text.isEmpty()) {
                endDate = calendar.time
                endEditText.setText(
                    String.format(
                        DATE_FORMAT,
                        calendar[Calendar.MONTH] + 1,
                        calendar[Calendar.DAY_OF_MONTH],
                        calendar[Calendar.YEAR]
                    )
                )
            }
            // The calendar is reset to endDate, picked or defaulted, so an empty start becomes two
            // weeks before it.
            if (startEditText.text.isEmpty()) {
                calendar.time = endDate
                calendar.add(Calendar.WEEK_OF_YEAR, -2)
                startDate = calendar.time
                startEditText.setText(
                    String.format(
                        DATE_FORMAT,
                        calendar[Calendar.MONTH] + 1,
                        calendar[Calendar.DAY_OF_MONTH],
                        calendar[Calendar.YEAR]
                    )
                )
            }
            // Defaults are written back into the fields, because the parsing below reads the field
            // text.
            if (readingCountEditText.text.isEmpty()) {
                readingCountEditText.setText(DEFAULT_NUM_OF_READINGS.toString())
            }
            if (egvCountEditText.text.isEmpty()) {
                egvCountEditText.setText(DEFAULT_NUM_OF_READINGS.toString())
            }

            // Bounds are only clamped outward: a min below 39 becomes 39 and a max above 401
            // becomes 401. A min above max is left to nextInt, which swaps them. Non-numeric text
            // makes toInt throw.
            if (minEgvEditText.text.isEmpty() || minEgvEditText.text.toString()
                    .toInt() < MIN_READING_VALUE
            ) {
                minEgvEditText.setText(MIN_READING_VALUE.toString())
            }
            if (maxEgvEditText.text.isEmpty() || maxEgvEditText.text.toString()
                    .toInt() > MAX_READING_VALUE
            ) {
                maxEgvEditText.setText(MAX_READING_VALUE.toString())
            }
            if (minReadingEditText.text.isEmpty() || minReadingEditText.text.toString()
                    .toInt() < MIN_READING_VALUE
            ) {
                minReadingEditText.setText(MIN_READING_VALUE.toString())
            }
            if (maxReadingEditText.text.isEmpty() || maxReadingEditText.text.toString()
                    .toInt() > MAX_READING_VALUE
            ) {
                maxReadingEditText.setText(MAX_READING_VALUE.toString())
            }

            if (readingCountEditText.text.isEmpty()) {
                readingCountEditText.setText(20)
            }

            if (egvCountEditText.text.isEmpty()) {
                egvCountEditText.setText(20)
            }

            // The number of event sets equals whatever getDifferenceInDays returns for this range.
            val duration = DateUtil.getDifferenceInDays(startDate, endDate)
            minEgv = minEgvEditText.text.toString().toInt()
            maxEgv = maxEgvEditText.text.toString().toInt()
            minReading = minReadingEditText.text.toString().toInt()
            maxReading = maxReadingEditText.text.toString().toInt()
            numOfEgvs = egvCountEditText.text.toString().toInt()
            numOfReadings = readingCountEditText.text.toString().toInt()
            numOfOtherEvents = duration

            totalCount = numOfReadings + numOfEgvs + numOfOtherEvents

            // Every field the task reads from the timer thread is set before startSync.
            startSync()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * With zero delay, the first tick runs at once on the timer thread; progress 0 is reported
     * here, possibly before or after that tick.
     */
    private fun startSync() {
        dataTimerTask = DataTimerTask()
        timer.scheduleAtFixedRate(dataTimerTask, 0, 5)
        progressChanged(0, totalCount)
    }

    /**
     * Cancels the whole timer, not just the task; purge drops cancelled tasks from its queue.
     */
    override fun onSyncCancelled(syncAttempted: Boolean) {
        super.onSyncCancelled(syncAttempted)
        timer.cancel()
        timer.purge()
    }

    /**
     * Stopping the receive timer keeps the time spent in the dialog from counting against it; the
     * dialog is built on the main looper, hence the post.
     */
    override fun onSyncStart() {
        super.onSyncStart()
        stopReceiveTimer()
        val mainHandler = Handler(syncHandler.context.mainLooper)
        mainHandler.post { showDialog() }
    }

    /**
     * The lists go to CgmSyncParameters here, with mSyncTimestamp as set in init.
     */
    override fun syncComplete() {
        logger.d("Num EGVs: " + egvs.size)
        logger.d("Num meter readings: " + cgmMeterReadings.size)
        logger.d("Num Carbs: " + carbsEvents.size)
        logger.d("Num Exercises: " + exerciseEvents.size)
        logger.d("Num Health Events: " + healthEvents.size)
        logger.d("Num insulin Events: " + insulinEvents.size)

        val modificationTimestamp =
            SharedPreferencesUtility.getModificationTimestamp(context)
        val syncParameters = CgmSyncParameters(
            cgm, egvs, cgmMeterReadings, carbsEvents,
            exerciseEvents, healthEvents, insulinEvents, modificationTimestamp,
            mSyncTimestamp, units, cgm.clientDeviceOffset
        )
        syncHandler.onComplete(syncParameters)
    }

    companion object {
        /**
         * Each sample array is indexed uniformly at random by the event builders.
         */
        private val SAMPLE_CARB_VALUES = doubleArrayOf(5.0, 10.0, 25.0, 50.0, 75.0)
        private val SAMPLE_INSULIN_VALUES =
            floatArrayOf(1.0f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f)
        /**
         * Clamp bounds for the dialog's min and max value fields.
         */
        private const val MIN_READING_VALUE = 39
        private const val MAX_READING_VALUE = 401
        private const val DEFAULT_NUM_OF_READINGS = 20
        private val EXERCISE_INTENSITIES = arrayOf("light", "medium", "heavy")
        private val HEALTH_TYPES =
            arrayOf("illness", "stress", "high_symptoms", "low_symptoms", "cycle", "alcohol")
        /**
         * Month-day-year without zero padding.
         */
        private const val DATE_FORMAT = "%d-%d-%d"
        const val SERIAL_NUMBER = "TEST_CGM_METER"
    }

    /**
     * Runs after the property initializers above and assigns cgm before any task can read it;
     * DataTimerTask copies its serial number.
     */
    init {
        cgm = GKCgm("dexcom", syncDeviceType.uniqueName)
        cgm.activelyUploaded = true
        cgm.systemTime = DateUtil.nowLocal
        cgm.displayTime = DateUtil.nowLocal
        cgm.serialNumber = SERIAL_NUMBER
        mSyncTimestamp = DateUtil.nowGMT
    }
}
