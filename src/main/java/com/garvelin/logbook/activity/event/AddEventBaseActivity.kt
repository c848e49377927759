/*
 * Runs the screen for adding logbook events. It hosts one event fragment chosen by type, a date
 * and time picker, a search bar, and a toolbar menu that shows either a save action or an add-more
 * action. Subclasses set the layout through setContentView and assign searchBar, then call
 * setupFragment, which must run before anything reads childFragment. A save from the menu or from
 * AddEvent.Actions goes through saveAll, which may stop at treatment-plan dialogs, and then asks
 * the fragment to save at the picked date. The outcome either finishes with a result intent,
 * continues a goal flow, or removes the session's saved items and shows an error dialog.
 */
package com.garvelin.logbook.activity.event

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.data.models.MedicationConstants
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.DialogUtility
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.redesign.RedesignAddEventActivity
import com.garvelin.logbook.fragment.event.BaseEventFragment
import com.garvelin.logbook.fragment.event.ExerciseEventFragment
import com.garvelin.logbook.fragment.event.FoodEventFragment
import com.garvelin.logbook.fragment.event.MedicationOrInsulinEventFragment
import com.garvelin.logbook.fragment.event.NoteEventFragment
import com.garvelin.logbook.model.SearchBarHost
import com.garvelin.logbook.ui.MacroCounter
import com.garvelin.logbook.ui.SearchBarView
import com.garvelin.logbook.ui.event.DateTimeView
import com.garvelin.logbook.utility.capitalizeWords
import com.garvelin.logbook.utility.putSkin
import com.garvelin.logbook.viewmodel.event.AddEventBaseActivityViewModel
import com.garvelin.mids.core.MidsDialogManager
import com.garvelin.mids.core.MidsManager
import com.garvelin.util.IntentConstants
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.segment.analytics.Properties
import flow.FlowCoordinator
import java.util.Date

/**
 * Subclasses supply the view model, decide what the menu shows in refreshMenuItem, and decide what
 * add-more does.
 */
abstract class AddEventBaseActivity : LogbookBaseActivity(), SearchBarHost,
    AddEvent.Information, AddEvent.Actions, AddEvent.SaveIconUpdater {

    /**
     * Assigned only in onCreateOptionsMenu, so reading these before the menu is inflated throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var saveCheckmark: MenuItem
    protected lateinit var addMore: MenuItem

    /**
     * menuItemClickable sets isEnabled on whichever item is visible, while menuItemEnabled only
     * sets its icon alpha. An item can therefore be clickable yet look dimmed.
     */
    protected var menuItemClickable = true
    /**
     * enableSaveIcon keeps these two flags opposite; the starting state shows save and hides
     * add-more.
     */
    private var showAddMoreIcon = false
    private var showSaveIcon = true

    protected var toolbar: AppBarLayout? = null
    protected lateinit var dateTimeView: DateTimeView
    protected lateinit var childFragment: BaseEventFragment
    protected var actionBarTitle: GarvelinTextView? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    @JvmField
    protected var menuItemEnabled = false
    /**
     * Stays -1 unless a medication or insulin save copies the fragment's value. It is returned as
     * "insulin_outside_safe_range" in resultIntent.
     */
    private var getSavingInsulinOutsideRangeRes = -1

    abstract val viewModel: AddEventBaseActivityViewModel

    override lateinit var searchBar: SearchBarView

    /**
     * Gives 0 before setupFragment has assigned the fragment, instead of throwing.
     */
    override val numberOfSelectedItems: Int
        get() = if (isChildFragmentInitialized()) {
            childFragment.getNumberOfSelectedItems()
        } else 0

    override val menuClosedTime: String
        get() = viewModel.getRadialMenuClosedTimestamp()

    private var tooltipHolder: FrameLayout? = null

    protected var macroCounterBanner: MacroCounter? = null

    protected fun isChildFragmentInitialized() = this::childFragment.isInitialized

    /**
     * Only the food speech request is passed on to the child fragment; other results stop at the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IntentConstants.REQUEST_ADD_FOOD_SPEECH) {
            childFragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The getter returns the picker's time with seconds set to zero. That value is both the save
     * time and the key for the second-dose lookup in saveAll.
     */
    override var date: Date?
        get() = dateTimeView.dateWithZeroSeconds
        set(date) {
            dateTimeView.date = date
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `as?` cast leaves skin null when the extra is missing or has another type.
        skin = intent.getSerializableExtra("skin") as? Skin
    }

    /**
     * Views are looked up right after inflation, so subclasses must set their layout through this
     * override before setupFragment uses dateTimeView, the tooltip holder or the banner.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        val savedToolbar = findViewById<AppBarLayout>(R.id.main_toolbar)
        toolbar = savedToolbar
        dateTimeView = findViewById<DateTimeView>(R.id.dateTimeView)
        collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
        macroCounterBanner = findViewById<MacroCounter>(R.id.macroCounterBanner)
        tooltipHolder = findViewById<FrameLayout>(R.id.tooltipHolder)
    }

    /**
     * Every branch hands the activity's skin to the new fragment. Types not listed fall back to
     * the oral/injectable medication fragment, which matches the add_medication title that
     * setTitle falls back to.
     */
    protected fun setupFragment(type: AddEvent.Type) {
        childFragment = when (type) {
            AddEvent.Type.MEDICATION -> {
                MedicationOrInsulinEventFragment.newInstance(MedicationConstants.MedicationType.ORAL_INJECTABLE).also {
                    it.putSkin(skin)
                }
            }
            AddEvent.Type.INSULIN -> {
                MedicationOrInsulinEventFragment.newInstance(MedicationConstants.MedicationType.INSULIN).also {
                    it.putSkin(skin)
                }
            }
            AddEvent.Type.FOOD -> {
                FoodEventFragment().also {
                    it.putSkin(skin)
                }
            }
            AddEvent.Type.EXERCISE -> {
                ExerciseEventFragment().also {
                    it.putSkin(skin)
                }
            }
            AddEvent.Type.NOTES -> {
                NoteEventFragment.newInstance(null, EventConfirmationActivity.Mode.ADD).also {
                    it.putSkin(skin)
                }
            }
            else -> {
                MedicationOrInsulinEventFragment.newInstance(MedicationConstants.MedicationType.ORAL_INJECTABLE).also {
                    it.putSkin(skin)
                }
            }
        }

        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.addEventFragmentView, childFragment)
        // commitNow attaches the fragment at once, so the tooltip, search bar and title steps
        // below work with a fragment that is already added.
        transaction.commitNow()

        tooltipHolder?.isVisible = viewModel.shouldShowTooltip(childFragment)

        setTitle(type)

        childFragment.updateSearchBar()
        handleSearchBarVisibility()

        // When the macro counter banner reports a visibility change, the flag is passed to the
        // fragment's list padding.
        macroCounterBanner?.setMacroCounterVisibilityListener { enableBottomSpace ->
            childFragment.updateListPadding(enableBottomSpace)
        }
    }

    /**
     * Only one of the two items is visible, and the enabled state and alpha go to that one.
     * Example: showSaveIcon false, menuItemClickable true, menuItemEnabled false gives a visible,
     * clickable add-more icon at alpha 130 of 255.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_event_menu, menu)
        saveCheckmark = menu.findItem(R.id.save_checkmark)
        addMore = menu.findItem(R.id.add_more)
        addMore.isVisible = showAddMoreIcon
        saveCheckmark.isVisible = showSaveIcon
        val menuItem: MenuItem
        if (showSaveIcon) {
            menuItem = saveCheckmark
        } else {
            menuItem = addMore
        }
        menuItem.isEnabled = menuItemClickable
        menuItem.icon?.alpha = if (menuItemEnabled) ALPHA_MAX else ALPHA_DISABLED
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.save_checkmark -> {
                saveIconClicked()
            }
            R.id.add_more -> {
                addMoreIconClicked()
            }
        }
        // Returns false even for the items it handled.
        return false
    }

    /**
     * For example, enableSaveIcon(false) hides save and shows add-more. invalidateOptionsMenu
     * re-runs onCreateOptionsMenu so the change takes effect.
     */
    protected fun enableSaveIcon(enable: Boolean) {
        showSaveIcon = enable
        showAddMoreIcon = !enable
        invalidateOptionsMenu()
    }

    protected abstract fun refreshMenuItem()

    /**
     * Sets the title text without capitalizing it, and does nothing while actionBarTitle is null.
     */
    override fun setTitle(id: Int) {
        actionBarTitle?.text = getString(id)
    }

    /**
     * Picks a title string by type and capitalizes each word. MEDICATION and any type not listed
     * get add_medication.
     */
    fun setTitle(type: AddEvent.Type) {
        val title = when (type) {
            AddEvent.Type.INSULIN -> R.string.add_insulin
            AddEvent.Type.FOOD -> R.string.add_food
            AddEvent.Type.EXERCISE -> R.string.add_exercise
            AddEvent.Type.NOTES -> R.string.add_notes
            else -> R.string.add_medication
        }

        actionBarTitle?.text = getString(title).capitalizeWords()
    }

    open fun saveIconClicked() {
        onSaveAll()
    }

    protected abstract fun addMoreIconClicked()

    override fun onEventAdded(event: GKEvent) {
        viewModel.addSavedObject(event)
    }

    override fun onSaveAll() {
        saveAll()
    }

    // With an active treatment plan, odd doses and second doses are confirmed before saving
    private fun saveAll() {
        // The even-dose rule is checked first. If the plan allows only even-dosed insulin and the
        // selected medication has an odd dose, an alert is shown and nothing is saved. Next, if
        // MIDS insulin is selected and insulin was already entered for the chosen date, saving
        // waits for confirmation in the second-dose dialog's callback. In every other case,
        // including no active plan, saving goes ahead at once.
        val mids = MidsManager.sharedInstance()

        if (mids.state.hasActivePlan()) {
            val treatmentPlan = mids.treatmentPlan

            if (treatmentPlan != null && treatmentPlan.isOnlyEvenDosedInsulin) {
                if (childFragment is MedicationOrInsulinEventFragment &&
                    (childFragment as MedicationOrInsulinEventFragment).getIsOddDoseInSelectedMedication()) {
                    MidsDialogManager.getAlertDialogForOnlyEvenDosedInsulin(this).show()
                    return
                }
            }

            if (childFragment is MedicationOrInsulinEventFragment &&
                (childFragment as MedicationOrInsulinEventFragment).getIsMidsInsulinInSelectedMedication()) {

                if (mids.getUserEnteredInsulinForDate(date) != null) {
                    MidsDialogManager.getAlertDialogForSecondDose(this, mids.getUserEnteredInsulinForDate(date)) {
                        proceedWithSavingObjects()
                    }.show()
                    return
                }
            }

            proceedWithSavingObjects()
        } else {
            proceedWithSavingObjects()
        }
    }

    override fun onSaveError() {
        viewModel.handleSaveError()
    }

    override fun onUpdateSaveIcon() {
        updateSaveIcon()
    }

    /**
     * Skipped while the toolbar is GONE, which isSearchModeOn treats as search mode.
     */
    override fun updateSaveIcon() {
        if (isSearchModeOn()) return
        refreshMenuItem()
    }

    private fun handleSearchBarVisibility() {
        searchBar.isVisible = viewModel.shouldShowSearchBar(childFragment)
    }

    private fun isSearchModeOn() = toolbar?.visibility == View.GONE

    /**
     * True only when the launching intent's "source" extra is exactly "goal".
     */
    private val parentIsGoal: Boolean
        get() = intent.getStringExtra("source") == "goal"

    /**
     * Records how many events were saved and the radial menu closed timestamp from the view model.
     */
    private fun logSavedEvent(numberOfEvents: Int) {
        val props = Properties()
        props.put(EventLoggingConstants.EventProperty.COUNT.toString(), numberOfEvents)
        props.put(EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP.toString(), menuClosedTime)
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ADD_EVENT_SAVED_EVENTS, props)
    }

    /**
     * The fragment saves at the picked date. The outcome is then read from the view model, whose
     * saved events are collected through onEventAdded.
     */
    private fun proceedWithSavingObjects() {
        childFragment.save(date)

        // Read after save so that the result carries the value that this save set.
        if (childFragment is MedicationOrInsulinEventFragment) {
            getSavingInsulinOutsideRangeRes = (childFragment as MedicationOrInsulinEventFragment).savingInsulinOutsideRangeRes
        }

        // On error, the items already saved in this session are deleted. The error dialog then
        // finishes the screen with RESULT_CANCELED.
        if (viewModel.saveError) {
            viewModel.deleteSavedItemsFromSession()
            showErrorDialog()
        } else {
            logSavedEvent(viewModel.savedEvents.size)

            // In a goal flow, the goal is marked complete when goalType is present and the flow
            // coordinator continues, without setting a result. Otherwise the screen finishes with
            // RESULT_OK.
            if (parentIsGoal) {
                goalType?.let { type ->
                    GoalsUtil.markGoalAsCompleted(this, type, goalCompletionSource, goalStartTimestamp, goalType?.isExisting ?: false)
                }
                FlowCoordinator.proceed(this)
            } else {
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    /**
     * "Yes" discards the entries by opening SelectAddEventActivity and finishing this screen; "No"
     * only closes the dialog.
     */
    protected fun showCancelDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.items_not_saved))
            .setMessage(getString(R.string.cancel_items_not_saved))
            .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                dialog.dismiss()
                goToSelectAddEventActivity()
            }
            .setNegativeButton(getString(R.string.no)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    fun showErrorDialog() {
        DialogUtility.showErrorDialog(this, R.string.event_save_error_title, R.string.items_not_saved_error) { _, _ ->
            setResult(RESULT_CANCELED, Intent())
            finish()
        }
    }

    protected fun goToSelectAddEventActivity() {
        val intent = Intent(this, SelectAddEventActivity::class.java).apply {
            // The skin is passed on so the selection screen uses the same styling.
            putExtra("skin", skin)
        }
        startActivity(intent)
        finish()
    }

    /**
     * With these flags the toolbar scrolls away with the content, comes back on any downward
     * scroll, and snaps fully open or fully shut.
     */
    protected fun addScrollFlags() {
        val params = collapsingToolbarLayout?.layoutParams as AppBarLayout.LayoutParams
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP)
    }

    protected fun removeScrollFlags() {
        val params = collapsingToolbarLayout?.layoutParams as AppBarLayout.LayoutParams
        // A flag value of 0 keeps the toolbar fixed in place.
        params.setScrollFlags(COLLAPSING_TOOLBAR_OFF)
    }

    /**
     * A new intent is built on each access, so the selected-item count is read at that moment.
     */
    val resultIntent: Intent
        get() {
            val intent = Intent().apply {
                putExtra("selected_items_count", numberOfSelectedItems)
                putExtra("insulin_outside_safe_range", getSavingInsulinOutsideRangeRes)
            }
            return intent
        }

    companion object {

        /**
         * Icon alpha ranges from 0 to 255; 130 is the dimmed look.
         */
        private const val ALPHA_MAX = 255
        private const val ALPHA_DISABLED = 130
        private const val COLLAPSING_TOOLBAR_OFF = 0

        /**
         * Targets RedesignAddEventActivity. Because "source" is set to "Home", parentIsGoal is
         * false for screens opened this way, and a successful save finishes with RESULT_OK.
         */
        fun getIntentForAddEvent(context: Context, type: AddEvent.Type) =
            Intent(context, RedesignAddEventActivity::class.java).apply {
                putExtra("quickAddType", type)
                putExtra("source", "Home")
            }
    }
}
