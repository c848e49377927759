/*
 * Shows one of two dialogs, chosen by the integer "id" in the fragment arguments: a meal-tag
 * picker for a reading, or a prompt offering to delete an event. The host activity is kept in
 * onAttach and supplies the database helper. onCreate copies the id and the argument bundle, and
 * onCreateDialog builds the dialog from them. A user choice starts background work that writes to
 * the database and then notifies the event content URI so observers reload. The meal-tag path also
 * asks the history list to keep its scroll position and refresh on the UI thread.
 */
package com.garvelin.logbook.fragment

import android.app.Activity
import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.meds.GKInjectableMedication
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKOralMedication
import com.garvelin.data.gkmodels.meds.GKOtherMedication
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.library.adapter.MealTagDialogAdapter
import com.garvelin.library.provider.EventProvider
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.application.MyApplication
import com.garvelin.util.Logging
import java.sql.SQLException

class HistoryDialogFragment : DialogFragment() {
    /**
     * Set in onAttach by a cast, so attaching to any other activity type throws
     * ClassCastException; it is also read from background threads to reach databaseHelper.
     */
    private var activity: LogbookBaseActivity? = null
    private val logger: Logging = Logging.getLogger(HistoryDialogFragment::class.java.simpleName)
    private var dialogId = 0
    private var dialogArgs: Bundle? = null

    override fun onAttach(attachedActivity: Activity) {
        super.onAttach(attachedActivity)
        activity = attachedActivity as LogbookBaseActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if no argument bundle was set; a bundle without "id" yields 0, which selects the
        // meal-tag dialog.
        dialogId = arguments!!.getInt("id")
        dialogArgs = arguments
    }

    // Dialog id 0 picks a meal tag, id 2 offers deleting an event that cannot be edited
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = when (dialogId) {
        0 -> {
            // Both keys are read unchecked; a missing reading id fails the non-null assertion when
            // the dialog is built.
            val mealTagId = dialogArgs!!.getString("com.garvelin.logbook.reading_id")!!
            val isGkReading = dialogArgs!!.getBoolean("com.garvelin.logbook.is_gk_reading")
            val builder = AlertDialog.Builder(getActivity()!!)
            // The adapter attaches this listener to its rows, and the clicked row's view tag
            // carries the chosen meal tag into the background update.
            val mealTagClickListener = View.OnClickListener { view ->
                changeMealTagAsyncronously(mealTagId, isGkReading, view)
                try {
                    dialog!!.dismiss()
                } catch (npe: NullPointerException) {
                    Log.e("Error", "NullPointerException: $npe")
                }
            }
            val adapter =
                MealTagDialogAdapter(getActivity(), dialogArgs!!.getInt("com.garvelin.logbook.meal_tag"), mealTagClickListener)
            builder.setTitle(R.string.select_meal_tag)
            builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
            // No list listener is given here because row clicks are handled by the listener passed
            // to the adapter.
            builder.setAdapter(adapter, null)
            builder.create()
        }
        2 -> {
            val eventId = dialogArgs!!.getString("com.garvelin.logbook.event_id")!!
            val eventClassName = dialogArgs!!.getString("com.garvelin.logbook.event_class_name")!!
            dialogArgs!!.getString("EventType")!!
            val builder = AlertDialog.Builder(getActivity()!!)
            builder.setTitle(R.string.food_not_editable)
            builder.setPositiveButton(R.string.delete) { _, _ ->
                deleteEventAsynchronously(eventId, eventClassName)
            }
            builder.setNegativeButton(R.string.ok) { dialog, _ ->
                dialog.cancel()
                // Removes the fragment tagged "dialog"; if no fragment has that tag, the non-null
                // assertion throws.
                val dialogFragment = getActivity()!!.supportFragmentManager.findFragmentByTag("dialog")
                getActivity()!!.supportFragmentManager.beginTransaction().remove(dialogFragment!!).commit()
            }
            builder.create()
        }
        else -> {
            throw IllegalArgumentException("Unable to instantiate dialog with ID $dialogId.")
        }
    }

    /**
     * Runs on a new plain thread. isGkEvent picks between the reading DAO and the pump-reading
     * DAO, and a record that is not found is skipped without an error.
     */
    private fun changeMealTagAsyncronously(eventId: String, isGkEvent: Boolean, v: View) =
        Thread {
            try {
                val databaseHelper = activity!!.databaseHelper
                if (isGkEvent) {
                    val reading = databaseHelper.readingDao.queryForId(eventId)
                    if (reading != null) {
                        reading.userMealTag = (v.tag as MealTagDialogAdapter.MealTagDialogHolder).mealTag
                        databaseHelper.createOrUpdate(activity, reading)
                    }
                } else {
                    val pumpReading = databaseHelper.pumpReadingDao.queryForId(eventId)
                    if (pumpReading != null) {
                        // The adapter's integer tag is used as an index into the enum constants,
                        // so tag 2 maps to the third MealTag; an index out of range throws, and
                        // the SQLException handler does not catch it.
                        pumpReading.mealTag = GKPumpReading.MealTag.values()[(v.tag as MealTagDialogAdapter.MealTagDialogHolder).mealTag]
                        pumpReading.mealTagSource = GKPumpReading.MealTagSource.USER
                        databaseHelper.createOrUpdate(activity, pumpReading)
                    }
                }
                // Runs after either branch, even when no record matched.
                MyApplication.application.contentResolver.notifyChange(EventProvider.sGKEventMetaData.CONTENT_URI, null)
            } catch (e: SQLException) {
                logger.e("Error changing meal tag", e)
            }

            // Runs even if the update failed. The list is refreshed only when the host is
            // MainActivity and its content fragment is a HistoryFragment. The scroll position is
            // stored before the refresh so the list can return to the same place.
            activity?.runOnUiThread {
                val fragmentManager = activity?.supportFragmentManager
                if (activity is MainActivity) {
                    val fragment = fragmentManager?.findFragmentById(R.id.content)
                    if (fragment is HistoryFragment) {
                        fragment.storeScrollPosition()
                        fragment.refresh()
                    }
                }
            }

        }.start()

    /**
     * The lookup and the deletion mark run in doInBackground; the change notification is sent from
     * onPostExecute on the main thread.
     */
    private fun deleteEventAsynchronously(eventId: String, eventClassName: String) {
        object : AsyncTask<Void, Void, Void>() {

            override fun doInBackground(vararg params: Void): Void? {
                try {
                    val databaseHelper = activity!!.databaseHelper
                    val event = getEventForGuid(eventId, eventClassName)

                    // A null result means the class name matched no known type, the id was not
                    // found, or the lookup hit an SQL error; each case is only logged.
                    if (event != null) {
                        logger.d(Logging.Tags.NONE, "Deleting $eventClassName, guid=$eventId")
                        databaseHelper.markForDeletion(activity, event)
                    } else {
                        logger.w(Logging.Tags.NONE, "Could not find GUID $eventId of type $eventClassName")
                    }
                } catch (e: SQLException) {
                    logger.e(Logging.Tags.NONE, "Error deleting event", e)
                }

                return null
            }

            override fun onPostExecute(aVoid: Void?) {
                MyApplication.application.contentResolver.notifyChange(EventProvider.sGKEventMetaData.CONTENT_URI, null)
            }

        }.execute()
    }

    /**
     * Matches className against the simple names of seven model classes, ignoring case, so
     * "gkfood" selects the food DAO. Pump readings are not among them. An unmatched name or an SQL
     * error returns null.
     */
    private fun getEventForGuid(eventId: String, className: String): GKEvent? {
        val databaseHelper = activity!!.databaseHelper

        try {
            when {
                GKFood::class.java.simpleName.equals(className, ignoreCase = true) ->
                    return databaseHelper.foodDao.queryForId(eventId)
                GKInjectableMedication::class.java.simpleName.equals(className, ignoreCase = true) ->
                    return databaseHelper.injectableMedicationDao.queryForId(eventId)
                GKInsulin::class.java.simpleName.equals(className, ignoreCase = true) ->
                    return databaseHelper.insulinDao.queryForId(eventId)
                GKOralMedication::class.java.simpleName.equals(className, ignoreCase = true) ->
                    return databaseHelper.oralMedicationDao.queryForId(eventId)
                GKOtherMedication::class.java.simpleName.equals(className, ignoreCase = true) ->
                    return databaseHelper.otherMedicationDao.queryForId(eventId)
                GKExercise::class.java.simpleName.equals(className, ignoreCase = true) ->
                    return databaseHelper.exerciseDao.queryForId(eventId)
                GKNote::class.java.simpleName.equals(className, ignoreCase = true) ->
                    return databaseHelper.noteDao.queryForId(eventId)
            }
        } catch (e: SQLException) {
            logger.e("Sql Exception retrieving event from guid")
        }

        return null
    }

    companion object {

        /**
         * The bundle must hold "id" plus the keys that dialog type reads; passing null makes
         * onCreate throw.
         */
        fun newInstance(dialogArgs: Bundle?): HistoryDialogFragment {
            val dialog = HistoryDialogFragment()
            dialog.arguments = dialogArgs
            return dialog
        }
    }
}
