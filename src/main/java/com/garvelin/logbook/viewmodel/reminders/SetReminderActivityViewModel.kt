/*
 * Drives a screen that creates or edits a reminder and its adherence cards, reporting every UI
 * change as an action through a LiveData. setUp must run first, since every other method reads the
 * reminder it sets: either the one passed in the intent, with its non-deleted cards loaded, or a
 * fresh one. The time and day methods change the reminder as the user picks values. saveReminder
 * checks the selection and writes the reminder. It then reschedules its alarm, writes one new card
 * per chosen item, marks the loaded cards for deletion, starts the server create or update, and
 * emits Finish.
 */
package com.garvelin.logbook.viewmodel.reminders

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.SparseBooleanArray
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKAdherenceCard
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType
import com.garvelin.data.gkmodels.GKReminder
import com.garvelin.data.util.AlarmUtility
import com.garvelin.i18n.getFormattedFrequencyString
import com.garvelin.i18n.getFormattedTimeString
import com.garvelin.library.provider.RemindersProvider
import com.garvelin.library.servertasks.reminders.GKRemindersManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.adapter.RemindersAdapter
import com.garvelin.logbook.model.activity.reminders.SetReminderActivityAction
import com.garvelin.logbook.model.activity.reminders.SetReminderSelection
import com.garvelin.logbook.receiver.ReminderReceiver
import com.garvelin.networking.ApiListener
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.sql.SQLException
import java.util.Date

/**
 * KoinComponent allows the database helper to be injected by delegate, so the class needs no
 * constructor arguments.
 */
class SetReminderActivityViewModel :
    ViewModel(), KoinComponent {
    private val logger = Logging.getLoggerForThisClass()
    /**
     * Resolved through Koin on first use.
     */
    private val databaseHelper: GarvelinDatabaseHelper by inject()

    /**
     * Null until setUp runs; after that it is never null, because setUp substitutes a new
     * GKReminder when the intent carries none.
     */
    var reminder: GKReminder? = null
        private set
    /**
     * Replaced with an empty list on each save that passes validation; createNewAdherenceCard
     * appends to it, and it is handed to the server update.
     */
    private var newCards: MutableList<GKAdherenceCard>? = null
    /**
     * Replaced with an empty list on each save; its cards are spared when the loaded cards are
     * marked for deletion.
     */
    private var updatedCards: MutableList<GKAdherenceCard>? = null
    /**
     * True when any loaded card has a MIDS type. A MIDS reminder gets MIDS card types, and the
     * insulin-name check is skipped for it.
     */
    var isMidsReminder = false
        private set
    /**
     * Set only by updateReminderTime. A new reminder cannot be saved while this is false, and the
     * time picker keeps defaulting to the current time.
     */
    private var didSetTime = false

    /**
     * Chooses between updateReminder and postReminder on save, and exempts an existing reminder
     * from the time check.
     */
    var isEditing = false
        private set

    /**
     * Cards loaded by setUp for an existing reminder; after a save, those not in updatedCards are
     * marked for deletion.
     */
    var adherenceCards: MutableList<GKAdherenceCard>? = null
        private set

    /**
     * Both setValue and postValue are used, so some actions are delivered at once and others on
     * the main thread later.
     */
    val actions = MutableLiveData<SetReminderActivityAction>()

    fun getSelectedDaysOfWeek(): BooleanArray? {
        var selections = reminder?.selectedDaysOfWeek
        // any is false when no entry is true, and also for an empty array. Both cases fall through
        // to the fill, which leaves an empty array empty.
        if (selections?.any { it } == true) {
            return selections
        }
        // No day selected: default to every day
        selections!!.fill(true)
        return selections
    }

    fun saveReminder(
        context: Context,
        selection: SetReminderSelection,
    ) {
        // When validation or the database write fails, the reason has already been published or
        // logged, so nothing more happens here.
        if (saveReminderToDb(context, selection)) {
            if (isEditing) {
                GKRemindersManager.updateReminder(
                    context,
                    reminder,
                    adherenceCards,
                    newCards,
                    updatedCards,
                    object : ApiListener<String?>() {
                        override fun onError(e: Throwable?) {
                            logger.e("Error while updating reminder: $e")
                        }

                        // An update only logs its outcome; the local row is not touched
                        // afterwards.
                        override fun onSuccess(data: String?) {
                            logger.i("Reminder updated successfully: ${reminder?.guid}")
                        }

                        override fun onPreExecute() {
                        }
                    },
                )
            } else {
                GKRemindersManager.postReminder(
                    context,
                    reminder,
                    object : ApiListener<String?>() {
                        override fun onError(e: Throwable?) {
                            logger.e("Error while creating reminder: $e")
                        }

                        // The reminder is marked as present on the server and written again. A
                        // database failure at this point is only printed.
                        override fun onSuccess(data: String?) {
                            logger.i("Reminder created successfully: ${reminder?.guid}")
                            reminder?.isOnServer = true
                            try {
                                databaseHelper.createOrUpdate(context, reminder)
                            } catch (e: SQLException) {
                                e.printStackTrace()
                            }
                        }

                        override fun onPreExecute() {
                        }
                    },
                )
            }
            // Finish is sent right after the request starts, without waiting for the listener. It
            // carries the four type flags under the keys the caller reads.
            actions.setValue(
                SetReminderActivityAction.Finish(
                    Intent()
                        .apply {
                            putExtras(
                                Bundle().apply {
                                    putBoolean("chbCustom", selection.custom)
                                    putBoolean("chbInsulin", selection.insulin)
                                    putBoolean("chbMedication", selection.medication)
                                    putBoolean("chbTest", selection.testBloodSugar)
                                },
                            )
                        },
                ),
            )
        }
    }

    /**
     * A new card points to the reminder by guid, and its original and scheduled alarm are both the
     * ISO 8601 next-alarm time. Callers override manuallyEnteredText where their input says so.
     */
    private fun createCommonAdherenceCard(originalAlarm: String): GKAdherenceCard =
        GKAdherenceCard().apply {
            reminderGuid = reminder?.guid
            this.originalAlarm = originalAlarm
            scheduledAlarm = originalAlarm
            manuallyEnteredText = false
        }

    /**
     * The card is added to newCards only if that list exists; saveReminderToDb creates it before
     * any card is built.
     */
    private fun createNewAdherenceCard(originalAlarm: String): GKAdherenceCard =
        createCommonAdherenceCard(originalAlarm).also { newCards?.add(it) }

    private fun saveReminderToDb(
        context: Context,
        selection: SetReminderSelection,
    ): Boolean {
        // When several checks fail, the time message wins, then days, then type. For example, a
        // new reminder with no time and no days reports the time message. A daysOfWeek of 0 means
        // no day bit is set.
        if (reminder?.daysOfWeek == 0.toByte() || !selection.hasAny || (!isEditing && !didSetTime)) {
            actions.setValue(
                SetReminderActivityAction.ShowSaveReminderErrorMessage(
                    if (!isEditing && !didSetTime) {
                        R.string.you_must_select_time_of_day
                    } else if (reminder?.daysOfWeek == 0.toByte()) {
                        R.string.you_must_select_days_of_week
                    } else {
                        R.string.you_must_select_type_of_reminder
                    },
                ),
            )
            return false
        }
        // The first matching case wins. A MIDS insulin selection needs no names because it becomes
        // a single injection card.
        val errorResourceId =
            when {
                selection.insulin && selection.insulinList.isEmpty() && !isMidsReminder -> {
                    R.string.you_must_enter_insulin_name
                }

                selection.medication && selection.medicationList.isEmpty() -> {
                    R.string.you_must_enter_medication_name
                }

                selection.custom && selection.customMessage.isEmpty() -> {
                    R.string.you_must_enter_text
                }

                else -> {
                    null
                }
            }
        if (errorResourceId != null) {
            actions.setValue(
                SetReminderActivityAction.ShowSaveReminderErrorMessage(
                    errorResourceId,
                ),
            )
            return false
        }
        try {
            // The reminder is restored from soft deletion, and enabled defaults to true only when
            // it is unset, before the row is written.
            reminder?.softDeleted = false
            reminder?.enabled = reminder?.enabled ?: true
            databaseHelper.createOrUpdate(context, reminder)
            // The reminders list's loader watches this URI (RemindersProvider sets it on its cursor).
            context.contentResolver.notifyChange(RemindersProvider.sGKRemindersMetaData.CONTENT_URI, null)
            // Any alarm set under this guid is cancelled before the next one is computed from the
            // reminder's current time and days.
            AlarmUtility.cancelAlarm(context, reminder?.guid, ReminderReceiver::class.java, null)
            val nextAlarm = AlarmUtility.scheduleNextAlarmForReminder(
                reminder,
                context,
                ReminderReceiver::class.java,
                null,
            )
            // This one timestamp is stamped on every card created by this save.
            val nextAlarmString = DateUtil.formatDateAsISO8601String(nextAlarm!!)
            logger.e("Or al $nextAlarmString")
            // Fresh lists on each save, so a second attempt does not carry cards over from the
            // first.
            newCards = mutableListOf()
            updatedCards = mutableListOf()
            adherenceCards =
                adherenceCards ?: mutableListOf()
            // Each chosen type adds its own cards. For example, a non-MIDS selection of test plus
            // two insulins with no medication or custom creates three cards.
            if (selection.testBloodSugar) {
                val cardType =
                    if (isMidsReminder) {
                        AdherenceCardType.MIDS_CHECK_FASTING_BG
                    } else {
                        AdherenceCardType.TEST
                    }
                // A test card uses the MIDS fasting check type for MIDS reminders and the plain
                // test type otherwise.
                databaseHelper.createOrUpdate(context, createNewAdherenceCard(nextAlarmString).also { it.type = cardType })
            }
            if (selection.insulin) {
                if (isMidsReminder) {
                    databaseHelper.createOrUpdate(
                        context,
                        createNewAdherenceCard(nextAlarmString).also { it.type = AdherenceCardType.MIDS_INJECT_LAI },
                    )
                } else {
                    // One insulin card per list entry, copying the name, medication identifiers,
                    // type, manual-entry flag and dose as a float.
                    selection.insulinList.forEach {
                        databaseHelper.createOrUpdate(
                            context,
                            createNewAdherenceCard(nextAlarmString).also { card ->
                                card.type = AdherenceCardType.INSULIN
                                card.name = it.name
                                card.medicationGuid = it.medicationGuid
                                card.medicationReference = it.medicationReference
                                card.medicationType = it.type
                                card.manuallyEnteredText = it.manuallyEnteredText
                                card.quantity = it.value?.toFloat()
                            },
                        )
                    }
                }
            }
            if (selection.medication) {
                // One medication card per entry, copied the same way as insulin except that
                // medicationReference is not set.
                selection.medicationList.forEach {
                    databaseHelper.createOrUpdate(
                        context,
                        createNewAdherenceCard(nextAlarmString).also { card ->
                            card.type = AdherenceCardType.MEDICATION
                            card.name = it.name
                            card.medicationGuid = it.medicationGuid
                            card.medicationType = it.type
                            card.quantity = it.value?.toFloat()
                            card.manuallyEnteredText = it.manuallyEnteredText
                        },
                    )
                }
            }
            if (selection.custom) {
                // A custom card holds the user's message and is always flagged as manually
                // entered.
                databaseHelper.createOrUpdate(
                    context,
                    createNewAdherenceCard(nextAlarmString).also {
                        it.type = AdherenceCardType.OTHER
                        it.text = selection.customMessage
                        it.manuallyEnteredText = true
                    },
                )
            }
            // updatedCards is still empty here, so every card loaded by setUp is marked for
            // deletion and the new cards replace them.
            adherenceCards?.removeAll(updatedCards ?: emptyList())
            adherenceCards?.forEach {
                databaseHelper.markForDeletion(context, it)
            }
        } catch (e: SQLException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun setUp(intent: Intent) {
        // A reminder in the intent means editing; without one, a blank reminder is created.
        reminder = intent.getParcelableExtra("reminder")
        if (reminder == null) {
            reminder = GKReminder()
            isEditing = false
        } else {
            try {
                // Only cards for this reminder that are not soft-deleted are loaded. If the query
                // fails, adherenceCards stays null, and isMidsReminder becomes false.
                adherenceCards =
                    databaseHelper
                        .adherenceCardDao
                        .queryBuilder()
                        .where()
                        .eq("reminder_guid", reminder?.guid)
                        .and()
                        .eq("softDeleted", false)
                        .query()
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            // When adherenceCards is null, the find yields null, so this is false.
            isMidsReminder = adherenceCards?.find { it?.type?.isMids() == true } != null
            isEditing = true
        }
    }

    fun updateReminderTime(
        context: Context,
        selectedHour: Int,
        selectedMinute: Int,
    ) {
        reminder?.let {
            // For example, 14:30 becomes 14 * 60 + 30 = 870.
            it.minutesFromMidnight = selectedHour * 60 + selectedMinute
            // postValue allows this to be called off the main thread.
            actions.postValue(
                SetReminderActivityAction.UpdateTime(
                    text = it.getFormattedTimeString(context),
                    color = Color.BLACK,
                ),
            )
            didSetTime = true
        }
    }

    fun getSelectedDays(
        checkedItems: SparseBooleanArray,
        context: Context,
    ) {
        // Bitmask of the checked days, bit i set for day i
        var daysOfWeek: Byte = 0
        // Day i maps to bit i. For example, checked days 0 and 2 give 1 + 4 = 5; seven bits fit in
        // a Byte, up to 127.
        for (i in 0..6) {
            if (checkedItems[i]) {
                // Each bit is added at most once, so the addition gives the same result as a
                // bitwise or.
                daysOfWeek = (daysOfWeek + (1 shl (i))).toByte()
            }
        }
        reminder?.daysOfWeek = daysOfWeek
        actions.setValue(
            SetReminderActivityAction.UpdateDayOfWeek(
                text = reminder?.let { it.getFormattedFrequencyString(context) },
                color =
                    if (daysOfWeek == 0.toByte()) {
                        // With no day chosen, the label is greyed to the secondary surface color.
                        ContextCompat.getColor(
                            context,
                            R.color.onSurfaceSecondary,
                        )
                    } else {
                        Color.BLACK
                    },
            ),
        )
    }

    fun showTimePickerDialog() {
        reminder?.let {
            // A new reminder with no chosen time gets the current time as the picker's start.
            // didSetTime stays false, so saving still requires an explicit pick.
            if (!isEditing && !didSetTime) {
                it.minutesFromMidnight = DateUtil.getMinutesFromMidnight(Date())
            }
            // For example, 870 minutes opens the picker at hour 14, minute 30.
            actions.postValue(
                SetReminderActivityAction.ShowTimePickerDialog(
                    hourOfDay = it.minutesFromMidnight / 60,
                    minute = it.minutesFromMidnight % 60,
                ),
            )
        }
    }

    fun deleteReminderAsync(activity: LogbookBaseActivity) {
        // The deletion is keyed by guid; a null reminder or guid throws here.
        RemindersAdapter.deleteAsync(activity, reminder?.guid!!)
    }
}
