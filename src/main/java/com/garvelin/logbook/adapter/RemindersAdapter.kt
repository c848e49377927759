/*
 * Shows one list row per reminder from a cursor whose "_id" column holds each reminder's guid.
 * bindView uses that guid to load the reminder and its active adherence cards from the activity's
 * database helper. It then sets the type icons, the MIDS label or delete menu, the time and
 * frequency text, and the enabled switch. Turning the switch saves the reminder, restamps card
 * alarms when it is enabled, sends the update through GKRemindersManager, and schedules or cancels
 * the alarm. Deleting runs through deleteAsync, which works in the background and then refreshes
 * the RemindersFragment.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu

import com.garvelin.data.gkmodels.GKAdherenceCard
import com.garvelin.data.gkmodels.GKReminder
import com.garvelin.data.util.AlarmUtility
import com.garvelin.i18n.getFormattedFrequencyString
import com.garvelin.i18n.getFormattedTimeString
import com.garvelin.library.provider.RemindersProvider
import com.garvelin.library.servertasks.reminders.GKRemindersManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.reminders.SetReminderActivity
import com.garvelin.logbook.fragment.RemindersFragment
import com.garvelin.logbook.receiver.ReminderReceiver
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.core.MidsReminderManager
import com.garvelin.networking.ApiListener
import com.garvelin.util.DateUtil
import com.garvelin.util.IntentConstants
import com.garvelin.util.Logging

import java.sql.SQLException

/**
 * The adapter starts with a null cursor and autoRequery off, so the list is empty until
 * changeCursor supplies rows.
 */
class RemindersAdapter
    (private val activity: LogbookBaseActivity) : CursorAdapter(activity, null, false) {
    private val layoutInflater: LayoutInflater
    // Index of the "_id" column in the current cursor. Only changeCursor updates it; it stays 0
    // until then, and is 0 when the cursor is null.
    private var reminderGuidIndex: Int
    internal val logger = Logging.getLoggerForThisClass()

    // Opens SetReminderActivity for a result (REQUEST_REMINDERS_LIST) with the reminder and the
    // activity's skin as extras. The reminder is null when the database lookup in bindView failed.
    // The tapped view is then passed to disableViewTemporarily.
    inner class ReminderOnClickListener constructor(private val reminder: GKReminder?) : View.OnClickListener {

        override fun onClick(v: View) {
            val setReminderIntent = Intent(activity, SetReminderActivity::class.java)
            setReminderIntent.putExtra("reminder", reminder)
            setReminderIntent.putExtra("skin", activity.skin)
            activity.startActivityForResult(setReminderIntent, IntentConstants.REQUEST_REMINDERS_LIST)
            activity.disableViewTemporarily(v)
        }
    }

    init {
        layoutInflater = LayoutInflater.from(activity)
        reminderGuidIndex = 0
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val viewHolder = view.getTag(R.id.tag_holder) as RemindersViewHolder
        // The row's guid is both the key for queryForId and the value matched against the cards'
        // reminder_guid column.
        val reminderGuid = cursor.getString(reminderGuidIndex)
        var reminder: GKReminder? = null
        // On an SQLException the error is logged and reminder stays null. The row still gets its
        // click listener, but all binding below is skipped.
        try {
            reminder = activity.databaseHelper.reminderDao.queryForId(reminderGuid)
        } catch (e: SQLException) {
            logger.e(Logging.Tags.NONE, "Error getting GKReminder from guid $reminderGuid", e)
        }

        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener(ReminderOnClickListener(reminder))

        if (reminder != null) {
            // Rows are recycled, so every icon is hidden before the cards are checked. Each card
            // then shows its own type's icon, so several can show at once. For example, one
            // INSULIN card and one TEST card leave imgInsulin and imgTest visible.
            viewHolder.imgCustom.visibility = View.INVISIBLE
            viewHolder.imgInsulin.visibility = View.INVISIBLE
            viewHolder.imgMedication.visibility = View.INVISIBLE
            viewHolder.imgTest.visibility = View.INVISIBLE
            var isMids = false
            var hiddenCard = false
            try {
                // Loads only cards linked to this reminder whose softDeleted flag is false.
                val adherenceCards = activity.databaseHelper.adherenceCardDao.queryBuilder().where().eq("reminder_guid", reminderGuid).and().eq("softDeleted", false).query()
                if (adherenceCards != null) {
                    for (card in adherenceCards) {
                        when (card.type) {
                            GKAdherenceCard.AdherenceCardType.INSULIN -> viewHolder.imgInsulin.visibility = View.VISIBLE
                            GKAdherenceCard.AdherenceCardType.MEDICATION -> viewHolder.imgMedication.visibility = View.VISIBLE
                            GKAdherenceCard.AdherenceCardType.TEST -> viewHolder.imgTest.visibility = View.VISIBLE
                            GKAdherenceCard.AdherenceCardType.OTHER -> viewHolder.imgCustom.visibility = View.VISIBLE
                            // The two MIDS card types reuse the test and insulin icons. Types that
                            // fall into else show no icon.
                            GKAdherenceCard.AdherenceCardType.MIDS_CHECK_FASTING_BG -> viewHolder.imgTest.visibility = View.VISIBLE
                            GKAdherenceCard.AdherenceCardType.MIDS_INJECT_LAI -> viewHolder.imgInsulin.visibility = View.VISIBLE
                            else -> {
                            }
                        }
                        // One MIDS card is enough to mark the whole reminder as MIDS. One pending
                        // or shown hidden card is enough to set hiddenCard.
                        if (card.type.isMids)
                            isMids = true
                        if (MidsReminderManager.isMidsHiddenCardPending(card) || MidsReminderManager.isMidsHiddenCardShow(card))
                            hiddenCard = true
                    }
                }
            } catch (e: SQLException) {
                logger.e(Logging.Tags.NONE, "Error getting GKAdherenceCards from guid $reminderGuid", e)
            }

            // MIDS reminders are labelled and cannot be deleted by the user
            if (isMids) {
                viewHolder.lblMids.visibility = View.VISIBLE
                viewHolder.imgDelete.visibility = View.INVISIBLE
            } else {
                viewHolder.lblMids.visibility = View.GONE
                viewHolder.imgDelete.visibility = View.VISIBLE
                // Deleting takes three steps: a popup menu, a yes/no dialog, then deleteAsync.
                // This listener is set only for non-MIDS rows.
                viewHolder.imgDelete.setOnClickListener(View.OnClickListener { v ->
                    val menu = PopupMenu(activity, v)
                    val inflater = menu.menuInflater
                    inflater.inflate(R.menu.popup_delete_reminder, menu.menu)
                    menu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                        if (item.itemId == R.id.mniDeleteReminder) {
                            AlertDialog.Builder(activity)
                                    .setTitle(R.string.delete)
                                    .setMessage(R.string.confirm_delete_reminder)
                                    .setPositiveButton(R.string.yes) { dialog, id -> deleteAsync(activity, reminderGuid) }
                                    .setNegativeButton(R.string.no, null)
                                    .show()
                            return@OnMenuItemClickListener true
                        }
                        false
                    })
                    menu.show()
                })
            }

            viewHolder.lblTime.text = reminder.getFormattedTimeString(activity)
            viewHolder.lblDaysOfWeek.text = reminder.getFormattedFrequencyString(activity)

            // The old listener is removed before isChecked is set. Otherwise, setting the state on
            // a recycled view would fire the listener left by the row it showed before.
            viewHolder.swtEnabled.setOnCheckedChangeListener(null)

            viewHolder.swtEnabled.isChecked = reminder.enabled

            // The reminder is written locally first, then sent to the server. The alarm and the
            // overlay are updated after that.
            viewHolder.swtEnabled.setOnCheckedChangeListener { buttonView, isChecked ->
                reminder.enabled = isChecked
                try {
                    val databaseHelper = activity.databaseHelper
                    databaseHelper.createOrUpdate(activity, reminder)

                    val adherenceCardsToUpdate = ArrayList<GKAdherenceCard>()

                    // Cards are restamped only when the reminder is enabled. Both originalAlarm
                    // and scheduledAlarm get the next alarm time as an ISO 8601 string. When the
                    // reminder is disabled, the list stays empty, so the update carries no cards.
                    if (reminder.enabled) {
                        val alarmDate = AlarmUtility.getNextAlarmTimeForReminder(reminder).time
                        val alarmDateString = DateUtil.formatDateAsISO8601String(alarmDate)

                        val adherenceCardsList = databaseHelper.adherenceCardDao.queryBuilder().where().eq("reminder_guid", reminder.guid).and().eq("softDeleted", false).query()

                        for (card in adherenceCardsList) {
                            card.originalAlarm = alarmDateString
                            card.scheduledAlarm = alarmDateString
                            databaseHelper.createOrUpdate(activity, card)
                            adherenceCardsToUpdate.add(card)
                        }
                    }

                    // The two empty lists and the card list go to updateReminder in that order.
                    // The outcome is only logged, and the switch is never reverted.
                    GKRemindersManager.updateReminder(activity, reminder, ArrayList(), ArrayList(), adherenceCardsToUpdate, object : ApiListener<String?>() {
                        override fun onPreExecute() {

                        }

                        override fun onError(error: Throwable?) {
                            logger.e("Error updating reminder: $error")
                        }

                        override fun onSuccess(result: String?) {
                            logger.d("Reminder successfully updated")
                        }
                    })
                } catch (e: SQLException) {
                    // A database failure is only printed. The alarm scheduling and the overlay
                    // change below still run.
                    e.printStackTrace()
                }

                if (isChecked) {
                    // Scheduling and cancelling both use the reminder's guid and ReminderReceiver,
                    // the same pair deleteAsync uses to cancel.
                    AlarmUtility.scheduleNextAlarmForReminder(reminder, activity.applicationContext, ReminderReceiver::class.java, null)
                } else {
                    AlarmUtility.cancelAlarm(activity.applicationContext, reminder.guid, ReminderReceiver::class.java, null)
                }

                viewHolder.viewDisabledOverlay.visibility = if (isChecked) View.GONE else View.VISIBLE
            }

            // At bind time the overlay follows the stored enabled flag, just as the switch
            // listener sets it after a toggle.
            viewHolder.viewDisabledOverlay.setVisibility(if (reminder.enabled) View.GONE else View.VISIBLE)

            // Both views are made visible again first, because a recycled row may have been hidden
            // for an earlier reminder.
            view.setVisibility(View.VISIBLE)
            viewHolder.reminderLayout.setVisibility(View.VISIBLE)
            // Reminders with hidden MIDS cards are not shown
            if (hiddenCard) {
                // A hidden card hides only the outer row view and leaves reminderLayout visible. A
                // MIDS reminder whose plan has ended hides both.
                view.setVisibility(View.GONE)
            }

            if (isMids && MidsManager.sharedInstance().state.hasPlanEnded()) {
                view.setVisibility(View.GONE)
                viewHolder.reminderLayout.setVisibility(View.GONE)
            }

            // Stores the bound reminder under tag_event, separate from the view holder under
            // tag_holder.
            view.setTag(R.id.tag_event, reminder)
        }
    }

    override fun changeCursor(cursor: Cursor?) {
        super.changeCursor(cursor)
        // getColumnIndexOrThrow throws IllegalArgumentException if the new cursor has no "_id"
        // column. A null cursor resets the index to 0.
        reminderGuidIndex = cursor?.getColumnIndexOrThrow("_id") ?: 0
    }

    // Scans rows in order from the first and returns the position of the first row whose guid
    // matches, or -1 if none does. The shared cursor is left on the matched row or past the last
    // row, and a cursor must already be set.
    fun getReminderPosition(guid: String): Int {
        val cursor = cursor
        cursor.moveToFirst()
        while (!cursor.isAfterLast) {
            val rowGuid = cursor.getString(reminderGuidIndex)
            if (rowGuid == guid) {
                val position = cursor.position
                logger.d(Logging.Tags.NONE, "Found guid at position $position")
                return position
            }
            cursor.moveToNext()
        }
        return -1
    }

    // The child views are looked up once here and kept in a RemindersViewHolder tagged under
    // R.id.tag_holder. bindView casts that tag back, so every view it binds must come from this
    // method.
    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val viewHolder = RemindersViewHolder()
        val view = layoutInflater.inflate(R.layout.reminder_list_item, parent, false)

        viewHolder.imgInsulin = view.findViewById(R.id.imgInsulin)
        viewHolder.imgMedication = view.findViewById(R.id.imgMedication)
        viewHolder.imgTest = view.findViewById(R.id.imgTest)
        viewHolder.imgCustom = view.findViewById(R.id.imgCustom)
        viewHolder.imgDelete = view.findViewById(R.id.imgDelete)
        viewHolder.lblTime = view.findViewById(R.id.lblTime)
        viewHolder.lblDaysOfWeek = view.findViewById(R.id.lblDaysOfWeek)
        viewHolder.lblMids = view.findViewById(R.id.lblMids)

        viewHolder.swtEnabled = view.findViewById(R.id.swtEnabled)
        viewHolder.viewDisabledOverlay = view.findViewById(R.id.viewDisabledOverlay)

        viewHolder.reminderLayout = view.findViewById(R.id.reminderLayout)

        view.setTag(R.id.tag_holder, viewHolder)

        return view
    }

    companion object {

        /**
         * Lives in the companion so the delete dialog can call it with just the activity and guid.
         * doInBackground does the database and alarm work off the main thread, and onPostExecute
         * touches the fragment on the main thread.
         */
        fun deleteAsync(activity: LogbookBaseActivity, reminderGuid: String) {
            object : AsyncTask<Void, Void, Void>() {

                val logger = Logging.getLoggerForThisClass()
                override fun doInBackground(vararg params: Void): Void? {
                    try {
                        val databaseHelper = activity.databaseHelper
                        // If no reminder has this guid, nothing is cancelled or deleted, and no
                        // change is notified.
                        val reminder = databaseHelper.reminderDao.queryForId(reminderGuid)
                        if (reminder != null) {
                            // The alarm is cancelled before deleteReminder, using the guid and
                            // receiver that scheduled it.
                            AlarmUtility.cancelAlarm(activity.applicationContext, reminder.guid, ReminderReceiver::class.java, null)
                            GKRemindersManager.deleteReminder(activity.applicationContext, reminder, databaseHelper, object : ApiListener<String?>() {
                                override fun onPreExecute() {

                                }

                                override fun onError(error: Throwable?) {
                                    logger.e("Error while deleting reminder: $error")
                                }

                                // The log line uses the captured reminderGuid rather than the
                                // deletedGuid passed in.
                                override fun onSuccess(deletedGuid: String?) {
                                    logger.i("Reminder successfully softDeleted: $reminderGuid")
                                }
                            })
                            // The reminders list's loader watches this URI, as after a save.
                            activity.contentResolver.notifyChange(RemindersProvider.sGKRemindersMetaData.CONTENT_URI, null)
                        }
                    } catch (e: SQLException) {
                        logger.e(Logging.Tags.NONE, "Error deleting event", e)
                    }

                    return null
                }

                /**
                 * Runs whether or not the reminder was found or an exception was caught. If the
                 * fragment with id reminders_fragment is present, its scroll position is stored
                 * before refresh is called.
                 */
                override fun onPostExecute(aVoid: Void?) {
                    val fragmentManager = activity.supportFragmentManager
                    val remindersFragment = fragmentManager.findFragmentById(R.id.reminders_fragment) as RemindersFragment?
                    if (remindersFragment != null) {
                        remindersFragment.storeScrollPosition()
                        remindersFragment.refresh()
                    }
                }
            }.execute()
        }
    }
}
