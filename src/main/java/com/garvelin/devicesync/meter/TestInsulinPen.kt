/*
 * Simulates an insulin pen sync by generating random insulin doses and alarms, saving them to the
 * database, then running the insulin pen server sync. Construction fixes how many doses (5–25) and
 * alarms (3–8) to create. onSyncStart posts startSync to the main looper, which schedules a
 * DataTimerTask on a daemon Timer every 5 ms. Each tick adds at most one dose and one alarm and
 * reports progress. Once every item exists, the tick saves everything and starts the upload. The
 * upload's completion or error cancels the timer, and onSyncCancelled sets a volatile flag and
 * cancels the timer.
 */
package com.garvelin.devicesync.meter

import android.os.Handler
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.data.models.MedicationConstants
import com.garvelin.devicesync.metersync.PenSyncParameters
import com.garvelin.devicesync.metersync.SyncHandler
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.TransportNotSupportedException
import java.util.Date
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class TestInsulinPen @Throws(MeterNotSupportedException::class, TransportNotSupportedException::class) constructor(syncHandler: SyncHandler?, syncDeviceType: SyncDeviceType) : TestDevice(syncHandler, syncDeviceType) {
    companion object {
        private const val MIN_INSULINS = 5
        private const val MAX_INSULINS = 25

        private const val MIN_ALARMS = 3
        private const val MAX_ALARMS = 8

        private const val DATE_FORMAT = "%d-%d-%d"
    }

    private val pen = GKInsulinPen()
    private val insulins = arrayListOf<GKInsulin>()
    private val alarms = arrayListOf<GKInsulinPenAlarm>()

    private val random = Random()
    private var numOfInsulins: Int
    private var numOfAlarms: Int
    private var totalCount: Int

    /**
     * Daemon timer thread, so a pending schedule does not keep the process alive; it runs every
     * tick, save and upload, not the main thread.
     */
    private val timer = Timer(true)
    private lateinit var dataTimerTask: DataTimerTask

    /**
     * Volatile because it is written by the cancel callback and read inside the main-looper post.
     */
    @Volatile
    private var isSyncCancelled = false

    /**
     * Fixed once at construction, so every generated event falls in the month before this object
     * was built.
     */
    private val endDate = Date()
    private val startDate = DateUtil.getDateOneMonthAgoForDate(endDate)

    init {
        pen.activelyUploaded = true
        this.mSyncTimestamp = DateUtil.nowGMT

        // nextInt(21) yields 0..20, so the count is 5..25 inclusive; the alarm count likewise is 3
        // + 0..5 = 3..8.
        numOfInsulins = MIN_INSULINS + random.nextInt(MAX_INSULINS - MIN_INSULINS + 1)
        numOfAlarms = MIN_ALARMS + random.nextInt(MAX_ALARMS - MIN_ALARMS + 1)

        // Progress target: each added dose or alarm adds one to progress, and the upload starts
        // when progress reaches this sum.
        totalCount = numOfInsulins + numOfAlarms
    }

    private fun startSync() {
        val task = DataTimerTask()
        dataTimerTask = task

        val delay = 0L
        val interval = 5L
        // Fires every 5 ms from time zero; with at most 25 doses, generation finishes within about
        // 25 ticks.
        timer.scheduleAtFixedRate(task, delay, interval)

        progressChanged(0, totalCount)
    }

    override fun onSyncCancelled(system: Boolean) {
        super.onSyncCancelled(system)
        isSyncCancelled = true
        // A cancelled Timer rejects new schedules, which is why onSyncStart's post checks
        // isSyncCancelled before calling startSync.
        timer.cancel()
        // Drops the now-cancelled tasks from the timer's queue.
        timer.purge()
    }

    override fun onSyncStart() {
        super.onSyncStart()
        // Stopped here because the ticks take over resetting it once generation begins.
        stopReceiveTimer()
        Handler(this.syncHandler.context.mainLooper).post {
            // A cancel that lands before this post runs stops the schedule from being made on a
            // cancelled timer.
            if (!isSyncCancelled) {
                startSync()
            }
        }
    }

    override fun syncComplete() {
        // Reports the number of generated doses as new doses and the battery as not low.
        val parameters = PenSyncParameters(insulins.size, false)
        syncHandler.onComplete(parameters)
    }

    private inner class DataTimerTask : TimerTask() {
        private var progress = 0
        private var isUploading = false

        override fun run() {
            // Every tick pushes the receive timeout back, including ticks during the upload, so
            // the sync does not time out while work is still running.
            resetReceiveTimer(receiveTimeout)

            if (insulins.size < numOfInsulins) {
                addTestInsulin()
            }

            if (alarms.size < numOfAlarms) {
                addTestAlarm()
            }

            progressChanged(progress, totalCount)

            // The isUploading guard makes the save and upload happen once, even though ticks keep
            // firing until the server callback cancels the task.
            if (progress >= totalCount && !isUploading) {
                isUploading = true
                saveAndUploadData()
            }
        }

        private fun addTestInsulin() {
            val insulinName = "Insulin " + random.nextInt(100_000)
            val insulinDose = random.nextDouble() * 10
            val insulinType = MedicationConstants.InsulinType.PREMIXED
            val insulin = GKInsulin(insulinName, insulinDose, "units", insulinType)
            insulin.insulinPenGuid = pen.guid
            // Uses the current list size as the index, so doses are spaced in order across the
            // month.
            insulin.timestampGMT = getDateForNextEvent(insulins.size, numOfInsulins)
            insulins.add(insulin)

            progress++
        }

        private fun addTestAlarm() {
            val alarm = GKInsulinPenAlarm()
            alarm.type = GKInsulinPenAlarm.Type.values().random()
            alarm.insulinPenGuid = pen.guid
            alarm.externalId = UUID.randomUUID().toString()
            alarm.timestamp = getDateForNextEvent(alarms.size, numOfAlarms)
            alarm.alarmId = random.nextInt()
            alarms.add(alarm)

            progress++
        }

        // Spreads events evenly between startDate and endDate
        private fun getDateForNextEvent(progress: Int, total: Int): Date {
            val diff = endDate.time - startDate.time
            val step = diff * progress / total
            return Date(startDate.time + step)
        }

        private fun saveAndUploadData() {
            // The sync event is created first because its syncTimestamp is stamped onto the pen,
            // doses and alarms before each is saved.
            val syncEvent = GKSyncEvent.create(
                context,
                pen,
                endDate,
                AppPreferences.getServerOffset(context)
            )

            val databaseHelper = DatabaseHelper.getHelper(context)

            databaseHelper.createOrUpdate(databaseHelper.context, syncEvent)
            pen.syncTimestamp = syncEvent.syncTimestamp
            DatabaseHelper.prepareObjectForSaving(
                databaseHelper.context,
                pen,
                endDate.time,
                true
            )
            databaseHelper.createOrUpdate(databaseHelper.context, pen)

            for (insulin in insulins) {
                insulin.syncTimestamp = syncEvent.syncTimestamp
                DatabaseHelper.prepareObjectForSaving(
                    databaseHelper.context,
                    insulin,
                    endDate.time,
                    true
                )
                databaseHelper.createOrUpdate(databaseHelper.context, insulin)
            }

            for (alarm in alarms) {
                alarm.syncTimestamp = syncEvent.syncTimestamp
                DatabaseHelper.prepareObjectForSaving(
                    databaseHelper.context,
                    alarm,
                    endDate.time,
                    true
                )
                databaseHelper.createOrUpdate(databaseHelper.context, alarm)
            }

            // Runs only after every local row is written, so the server sync can pick up the new
            // pen data.
            ServerSyncUtility.syncInsulinPens(context, object : ServerSyncSession.ServerSyncProgressListener {
                override fun onStart(objectClass: Class<*>) {
                }

                override fun onUpdate(total: Int, amount: Int) {
                }

                override fun onComplete() {
                    this@DataTimerTask.cancel()
                    timer.cancel()
                    // The timer is cancelled before complete() so no further ticks reset the
                    // receive timer afterwards.
                    complete()
                }

                override fun onError(error: Throwable) {
                    // Stops ticking so the receive timer is no longer reset and can expire.
                    this@DataTimerTask.cancel()
                    timer.cancel()
                }
            })
        }
    }
}
