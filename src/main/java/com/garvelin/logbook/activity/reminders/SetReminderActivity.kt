/*
 * Screen for creating or editing a reminder. onCreate binds the views, hands the launching intent
 * to the view model, then reacts to the view model's action stream: label updates, an error
 * dialog, a time picker, or finishing with a result. Each checkbox's listener expands or collapses
 * its section through toggleReminderRowUI, and existing adherence cards then pre-fill the
 * checkboxes and medication lists. The order in onCreate matters. setUp must run before isEditing,
 * isMidsReminder or adherenceCards are read, and the listeners are attached before the cards are
 * applied, so that checking a box from a card also opens its section.
 */
package com.garvelin.logbook.activity.reminders

import android.app.Activity
import android.app.TimePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType.INSULIN
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType.MEDICATION
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType.MIDS_CHECK_FASTING_BG
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType.MIDS_INJECT_LAI
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType.OTHER
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType.TEST
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.i18n.getFormattedFrequencyString
import com.garvelin.i18n.getFormattedTimeString
import com.garvelin.library.dialogs.SpinnerTimePickerDialog
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.model.activity.reminders.SetReminderActivityAction
import com.garvelin.logbook.model.activity.reminders.SetReminderSelection
import com.garvelin.logbook.ui.RemindersMedicationList
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.reminders.SetReminderActivityViewModel
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.DateUtil
import org.koin.androidx.viewmodel.ext.android.viewModel

class SetReminderActivity : LogbookBaseActivity() {

    // View Model
    private val viewModel: SetReminderActivityViewModel by viewModel()

    /**
     * Shows the reminder time; tapping it asks the view model to show the time picker.
     */
    private lateinit var lblTime: GarvelinTextView
    private lateinit var lblDayOfWeek: GarvelinTextView
    private lateinit var chbTestBloodSugar: android.widget.CheckBox

    /**
     * Row whose background and label colour show whether the blood sugar test is selected; it has
     * no list to show or hide.
     */
    private lateinit var relTestBloodSugar: android.widget.RelativeLayout
    private lateinit var lblTestBloodSugar: GarvelinTextView
    private lateinit var chbInsulinReminder: android.widget.CheckBox

    private lateinit var relInsulinReminder: android.widget.RelativeLayout
    private lateinit var lblInsulinReminder: GarvelinTextView
    /**
     * Holds the chosen insulin entries; selection reads its medicationList when saving.
     */
    private lateinit var insulinListView: RemindersMedicationList

    private lateinit var viewInsulinReminderDivider: View
    private lateinit var chbMedicationReminder: android.widget.CheckBox

    private lateinit var relMedicationReminder: android.widget.RelativeLayout
    private lateinit var lblMedicationReminder: GarvelinTextView
    private lateinit var medicationListView: RemindersMedicationList

    private lateinit var viewMedicationReminderDivider: View
    private lateinit var chbCustomReminder: android.widget.CheckBox

    /**
     * Shaded header of the custom reminder section; relCustomReminderRow below is the part that is
     * shown or hidden.
     */
    private lateinit var customReminder: android.widget.RelativeLayout
    private lateinit var lblCustomReminder: GarvelinTextView
    private lateinit var relCustomReminderRow: android.widget.RelativeLayout
    private lateinit var txtCustomReminder: android.widget.EditText
    private lateinit var imgRemindersCommentRowDelete: android.widget.ImageView
    private lateinit var viewCustomReminderDivider: View

    /**
     * Only the toolbar is listed as skinnable. It is looked up by id, so this works only after
     * setContentView has run.
     */
    override fun getSkinnableChildren(): List<View> = listOf(findViewById<View>(R.id.toolbar))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_reminder)

        //  Bind view to variable
        lblTime = findViewById(R.id.lblTime)
        lblDayOfWeek = findViewById(R.id.lblDayOfWeek)
        chbTestBloodSugar = findViewById(R.id.chbTestBloodSugar)
        relTestBloodSugar = findViewById(R.id.relTestBloodSugar)
        lblTestBloodSugar = findViewById(R.id.lblTestBloodSugar)
        chbInsulinReminder = findViewById(R.id.chbInsulinReminder)
        relInsulinReminder = findViewById(R.id.relInsulinReminder)
        lblInsulinReminder = findViewById(R.id.lblInsulinReminder)
        insulinListView = findViewById(R.id.insulinListView)
        viewInsulinReminderDivider = findViewById(R.id.viewInsulinReminderDivider)
        chbMedicationReminder = findViewById(R.id.chbMedicationReminder)
        relMedicationReminder = findViewById(R.id.relMedicationReminder)
        lblMedicationReminder = findViewById(R.id.lblMedicationReminder)
        medicationListView = findViewById(R.id.medicationListView)
        viewMedicationReminderDivider = findViewById(R.id.viewMedicationReminderDivider)
        chbCustomReminder = findViewById(R.id.chbCustomReminder)
        customReminder = findViewById(R.id.customReminder)
        lblCustomReminder = findViewById(R.id.lblCustomReminder)
        relCustomReminderRow = findViewById(R.id.relCustomReminderRow)
        txtCustomReminder = findViewById(R.id.txtCustomReminder)
        imgRemindersCommentRowDelete =
            findViewById(R.id.imgRemindersCommentRowDelete)
        viewCustomReminderDivider = findViewById(R.id.viewCustomReminderDivider)

        // Runs after every findViewById call, so the toolbar returned by getSkinnableChildren
        // already exists.
        readAndApplySkin()
        setUpToolbarTitle(R.string.set_reminders, isRedesign = isRedesign)

        // Setup View Model
        viewModel.setUp(intent)

        // Observe Actions
        viewModel.actions.observe(this) { action ->
            when (action) {
                is SetReminderActivityAction.UpdateTime -> {
                    // Text and colour both come from the view model, so the label's look matches
                    // its state, such as placeholder or chosen.
                    lblTime.text = action.text
                    lblTime.setTextColor(action.color)
                }
                is SetReminderActivityAction.UpdateDayOfWeek -> {
                    lblDayOfWeek.text = action.text
                    lblDayOfWeek.setTextColor(action.color)
                }
                is SetReminderActivityAction.Finish -> {
                    // The view model builds the result intent, and it is set before finish so the
                    // caller receives RESULT_OK with it.
                    setResult(Activity.RESULT_OK, action.result)
                    finish()
                }
                is SetReminderActivityAction.ShowSaveReminderErrorMessage -> {
                    // OK only dismisses the dialog; the screen stays open so the user can correct
                    // the selection.
                    AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(action.messageId)
                        .setPositiveButton(R.string.ok, null)
                        .show()
                }
                is SetReminderActivityAction.ShowTimePickerDialog -> {
                    // The picker opens at the view model's current hour and minute, uses a Holo
                    // light dialog theme, and follows the device's 12/24-hour setting. The chosen
                    // time goes back through updateReminderTime.
                    val timePicker = SpinnerTimePickerDialog(
                        ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog), 0, TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                            viewModel.updateReminderTime(this, hourOfDay, minute)
                        }, action.hourOfDay, action.minute, DateUtil.is24HourFormat(
                            this
                        )
                    )
                    timePicker.show()
                }
            }
        }

        // Listeners are attached here, before the adherence cards below set any checkbox. A card
        // that checks a box therefore also opens and colours that section.
        scheduleDateAndTimeUI()
        testBloodSugarUI()
        customReminderUI()
        insulinReminderUI()
        medicationReminderUI()

        // MIDS reminders lock the insulin list; the four checkboxes are disabled further down.
        insulinListView.setLocked(viewModel.isMidsReminder)

        viewModel.adherenceCards?.let {
            var containsMedication = false
            var containsInsulin = false
            for (adherenceCard in it) {

                // The safe call sends null cards to the empty else branch. Inside OTHER the card
                // is known to be non-null, so .text needs no safe call.
                when (adherenceCard?.type) {
                    INSULIN ->  {
                        insulinListView.addRow(adherenceCard)
                        containsInsulin = true
                    }
                    // Both the ordinary test card and the MIDS fasting-glucose card map to the
                    // single blood sugar checkbox.
                    TEST, MIDS_CHECK_FASTING_BG -> chbTestBloodSugar.isChecked = true
                    MEDICATION -> {
                        containsMedication = true
                        medicationListView.addRow(adherenceCard)
                    }
                    OTHER -> {
                        chbCustomReminder.isChecked = true
                        txtCustomReminder.setText(adherenceCard.text)
                    }
                    // MIDS injection cards go into the insulin list, like INSULIN cards.
                    MIDS_INJECT_LAI -> {
                        insulinListView.addRow(adherenceCard)
                        containsInsulin = true
                    }
                    else -> {

                    }
                }
            }
            // Set once after the loop, from whether any matching card was seen. With two INSULIN
            // cards, two rows are added and the box is checked once. Because the rows are added
            // first, the childCount check in the insulin listener does not add a blank row on top
            // of them.
            chbInsulinReminder.isChecked = containsInsulin
            chbMedicationReminder.isChecked = containsMedication

            // mids locking UI bits
            if (viewModel.isMidsReminder) {
                // The whole selection is read-only for MIDS reminders; together with setLocked
                // above, the user can only change time and days.
                chbCustomReminder.isEnabled = false
                chbInsulinReminder.isEnabled = false
                chbMedicationReminder.isEnabled = false
                chbTestBloodSugar.isEnabled = false
            }
        }

        // Preselected medication and insulin lists passed in the intent
        val medicationList = intent.getParcelableArrayListExtra<GKMedication>("bundle_isi_medication_save_state_list")
        val insulinList = intent.getParcelableArrayListExtra<GKMedication>(
            "bundle_isi_insulin_save_state_list")
        if (medicationList != null && !medicationList.isEmpty()) medicationListView.setSelectedMedications(viewModel.isMidsReminder, medicationList)
        if (insulinList != null && !insulinList.isEmpty()) insulinListView.setSelectedMedications(viewModel.isMidsReminder, insulinList)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_reminder, menu)
        // Delete is offered only for an existing reminder that is not a MIDS reminder. The view
        // model is already set up by onCreate when the menu is built.
        menu.findItem(R.id.mniDeleteReminder).isVisible = viewModel.isEditing && !viewModel.isMidsReminder
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.mniSaveReminder -> {
                // Saving does not close the screen here. It ends through a Finish action, or it
                // stays open after a ShowSaveReminderErrorMessage action.
                viewModel.saveReminder(this, selection)
                return true
            }
            R.id.mniDeleteReminder -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.confirm_delete_reminder)
                    .setPositiveButton(R.string.yes) { dialog, which ->
                        viewModel.deleteReminderAsync(this)
                        // The screen closes straight after the delete is started, without waiting
                        // for it, and no result is set on this path.
                        finish()
                    }.setNegativeButton(R.string.no, null).show()
                return true
            }
        }
        // Unhandled items, and Home after onBackPressed, report false.
        return false
    }

    /**
     * Recomputed on every read, so it captures the checkboxes, both lists and the custom text as
     * they are at the moment Save is tapped.
     */
    private val selection
        get() = SetReminderSelection(
            testBloodSugar = chbTestBloodSugar.isChecked,
            insulin = chbInsulinReminder.isChecked,
            medication = chbMedicationReminder.isChecked,
            custom = chbCustomReminder.isChecked,
            insulinList = insulinListView.medicationList,
            medicationList = medicationListView.medicationList,
            customMessage = txtCustomReminder.text.toString()
        )

    private fun scheduleDateAndTimeUI() {
        lblTime.setOnClickListener {
            viewModel.showTimePickerDialog()
        }

        lblDayOfWeek.setOnClickListener { 
            // The dialog starts from the view model's selected days. Each tap, as well as OK,
            // passes the list's checked positions to getSelectedDays, so the view model sees every
            // change as it happens, not only on OK.
            AlertDialog.Builder(this)
                .setTitle(R.string.select_days_of_week)
                .setMultiChoiceItems(R.array.days_of_week,
                    viewModel.getSelectedDaysOfWeek()) { dialog, which, isChecked ->
                    viewModel.getSelectedDays((dialog as AlertDialog).listView.checkedItemPositions, this)
                }
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    viewModel.getSelectedDays((dialog as AlertDialog).listView.checkedItemPositions, this)
                }
                .show()
        }

        // When editing, the labels show the existing reminder's time and frequency in black. For a
        // new reminder, the layout's text stays until the view model sends update actions.
        if (viewModel.isEditing) {
            lblTime.text = viewModel.reminder?.getFormattedTimeString(this)
            lblTime.setTextColor(Color.BLACK)
            lblDayOfWeek.text = viewModel.reminder?.getFormattedFrequencyString(this)
            lblDayOfWeek.setTextColor(Color.BLACK)
        }
    }

    private fun testBloodSugarUI() {
        // A checked box shades the row with the in-range colour and a white label; unchecking
        // restores a transparent row with a black label.
        chbTestBloodSugar.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                relTestBloodSugar.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        R.color.bgInRange
                    )
                )
                lblTestBloodSugar.setTextColor(Color.WHITE)
            } else {
                relTestBloodSugar.setBackgroundColor(Color.TRANSPARENT)
                lblTestBloodSugar.setTextColor(Color.BLACK)
            }
        }
    }

    private fun customReminderUI() {
        chbCustomReminder.setOnCheckedChangeListener { _, isChecked ->
            toggleReminderRowUI(
                isChecked,
                customReminder,
                lblCustomReminder,
                relCustomReminderRow,
                viewCustomReminderDivider,
                R.color.actionPrimary
            )
        }

        // Custom reminder text is capped at 140 characters.
        txtCustomReminder.filters = arrayOf(InputFilter.LengthFilter(140))

        findViewById<ImageView>(R.id.imgRemindersCommentRowDelete)
            .setOnClickListener {
                // Unchecking after clearing fires the listener above, which collapses the row and
                // hides the keyboard.
                txtCustomReminder.setText("")
                chbCustomReminder.isChecked = false
            }
    }

    private fun insulinReminderUI() {
        insulinListView.setActivity(this)
        // true marks this list as the insulin list; the medication list passes false.
        insulinListView.setInsulinList(true)
        // When the list calls back, the box is unchecked, which collapses the section through the
        // listener below.
        insulinListView.setListener { chbInsulinReminder.isChecked = false }
        chbInsulinReminder.setOnCheckedChangeListener { _, isChecked ->
            toggleReminderRowUI(isChecked,
                relInsulinReminder,
                lblInsulinReminder,
                insulinListView,
                viewInsulinReminderDivider,
                R.color.actionPrimary
            )
            // Opening an empty section adds one blank row so there is something to pick. Reopening
            // a section that still has rows adds nothing.
            if (isChecked && insulinListView.childCount == 0) insulinListView.addRow(null)
        }
    }

    private fun medicationReminderUI() {
        medicationListView.setActivity(this)
        medicationListView.setInsulinList(false)

        medicationListView.setListener { chbMedicationReminder.isChecked = false }
        chbMedicationReminder.setOnCheckedChangeListener { _, isChecked ->
            toggleReminderRowUI(
                isChecked,
                relMedicationReminder,
                lblMedicationReminder,
                medicationListView,
                viewMedicationReminderDivider,
                R.color.actionPrimary
            )
            if (isChecked && medicationListView.childCount == 0) medicationListView.addRow(null)
        }
    }

    /**
     * Checked: the header is shaded with rowColor and the label turns white; the content row and
     * divider become visible. Unchecked: the header turns transparent and the label black; both
     * views become GONE, taking no space. rowColor is a colour resource id resolved through
     * ContextCompat, not a colour value. Null views are skipped.
     */
    private fun toggleReminderRowUI(
        isChecked: Boolean,
        rowShade: ViewGroup?,
        rowLabel: TextView?,
        row: ViewGroup?,
        rowDivider: View?,
        @ColorRes rowColor: Int
    ) {
        if (isChecked) {
            rowShade?.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    rowColor
                )
            )
            rowLabel?.setTextColor(Color.WHITE)
            row?.visibility = View.VISIBLE
            rowDivider?.visibility = View.VISIBLE
        } else {
            rowShade?.setBackgroundColor(Color.TRANSPARENT)
            rowLabel?.setTextColor(Color.BLACK)
            row?.visibility = View.GONE
            rowDivider?.visibility = View.GONE
            // The collapsed row may hold the focused custom text field, so the keyboard is hidden
            // along with it.
            hideKeyboard()
        }
    }
}
