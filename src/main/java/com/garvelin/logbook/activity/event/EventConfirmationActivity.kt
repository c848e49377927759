/*
 * Hosts the screen for confirming or editing one logbook event. onCreate has the view model read
 * the launching intent, picks a fragment by the event's type, shows it and sets the date view from
 * the event's timestamp or from a date taken from the intent. Saving, menu refresh and the toolbar
 * title all go through eventFragment, so onCreate must run before any of them. On save, the
 * fragment saves with the chosen date; the activity then shows an error dialog if onSaveError was
 * called, or returns the fragment's selected-item count as an OK result and finishes.
 */
package com.garvelin.logbook.activity.event

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.models.MedicationConstants.MedicationType
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.event.BaseEventFragment
import com.garvelin.logbook.fragment.event.ConfirmExerciseFragment
import com.garvelin.logbook.fragment.event.ConfirmMedicationInsulinFragment
import com.garvelin.logbook.fragment.event.FoodEventFragment
import com.garvelin.logbook.fragment.event.NoteEventFragment
import com.garvelin.logbook.listener.MacroCounterUpdateListener
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.event.EventConfirmationActivityViewModel
import com.garvelin.ui.utils.isRedesign
import java.util.Date
import org.koin.androidx.viewmodel.ext.android.viewModel

class EventConfirmationActivity : AddEventBaseActivity(), MacroCounterUpdateListener {

  override val viewModel: EventConfirmationActivityViewModel by viewModel()

  private lateinit var eventFragment: BaseEventFragment
  private lateinit var title: GarvelinTextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.add_event_content_container)

    dateTimeView = findViewById(R.id.dateTimeView)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    readAndApplySkin()
    setUpToolbarTitle(R.string.empty, isRedesign = isRedesign)

    title = toolbar.findViewById(R.id.toolbar_title)

    // Runs before gkEvent and mode are read below, since both decide which fragment is built.
    viewModel.setup(intent)

    // Setup Fragment
    val eventTemplate = viewModel.gkEvent
    // Notes always open in EDIT mode whatever viewModel.mode is, and the food fragment gets no
    // event; any event not matched above must be a GKMedication or the cast throws.
    eventFragment = when (eventTemplate) {
      is GKNote -> {
        NoteEventFragment.newInstance(eventTemplate, Mode.EDIT)
      }
      is GKInsulin -> {
        ConfirmMedicationInsulinFragment.newInstance(MedicationType.INSULIN, eventTemplate, viewModel.mode)
      }
      is GKFood -> {
        FoodEventFragment()
      }
      is GKExercise -> {
        ConfirmExerciseFragment.newInstance(eventTemplate, viewModel.mode)
      }
      else -> {
        ConfirmMedicationInsulinFragment.newInstance(MedicationType.ORAL_INJECTABLE, eventTemplate as GKMedication, viewModel.mode)
      }
    }
    supportFragmentManager.beginTransaction().replace(R.id.content_container, eventFragment).commit()

    // Setup DateTime
    var dateTimeToUse: Date? = eventTemplate?.timestampGMT
    // An event with a timestamp in EDIT mode keeps its own time; in EDIT_NO_DELETE, or with no
    // timestamp, the date comes from the intent.
    if (dateTimeToUse == null || viewModel.mode == Mode.EDIT_NO_DELETE) {
      dateTimeToUse = viewModel.getAddEventDate(intent)
    }
    dateTimeView.date = dateTimeToUse
    // Any date change makes the fragment re-check whether saving is allowed.
    dateTimeView.setDateChangeListener { eventFragment.updateSaveIcon() }
  }

  override fun onResume() {
    super.onResume()

    // ADD and CREATE use the create_blank format and every other mode uses edit_blank, each filled
    // with the fragment's title.
    when(viewModel.mode) {
      Mode.ADD, Mode.CREATE -> {
        title.text = String.format(getString(R.string.create_blank), eventFragment.getTitle())
      }
      Mode.EDIT, Mode.EDIT_NO_DELETE -> {
        title.text = String.format(getString(R.string.edit_blank), eventFragment.getTitle())
      }
      else -> {
        title.text = String.format(getString(R.string.edit_blank), eventFragment.getTitle())
      }
    }
  }

  override fun onEventAdded(event: GKEvent) {}

  override fun onSaveAll() {
    // The fragment saves before the enabled check, so this call happens even when the save item is
    // disabled; saveError, which onSaveError sets, is read further down.
    eventFragment.save(dateTimeView.dateWithZeroSeconds)

    if (!menuItemEnabled) return

    // While the MIDS warning is shown, the activity stays open and sets no result.
    if (eventFragment is ConfirmMedicationInsulinFragment &&
        (eventFragment as ConfirmMedicationInsulinFragment).isMidsWarningShown) {
      // If MIDS warning is shown do not save.
      return
    }

    if (viewModel.saveError) {
      showErrorDialog()
    } else {
      val data = Intent()
      // The caller reads the count under the key "selected_items_count".
      data.putExtra("selected_items_count", eventFragment.getNumberOfSelectedItems())
      setResult(Activity.RESULT_OK, data)
      finish()
    }
  }

  override fun onSaveError() {
    // Nothing in this class clears the flag, so every later onSaveAll shows the error dialog.
    viewModel.saveError = true
  }

  override fun onStart() {
    super.onStart()
    enableSaveIcon(viewModel.shouldEnableSaveIcon())
  }

  override fun onUpdateSaveIcon() {
    refreshMenuItem()
  }

  override fun onUpdateMacroCounter(item: GKEvent, areInputsValid: Boolean, isMealTimingShown: Boolean) {
    // Do nothing.
  }

  override fun refreshMenuItem() {
    // Save is enabled only with at least one selected item (0 selected means disabled); only for
    // notes does clickability follow it, and invalidateOptionsMenu redraws the menu.
    menuItemEnabled = eventFragment.getNumberOfSelectedItems() > 0
    if (eventFragment is NoteEventFragment) {
      menuItemClickable = menuItemEnabled
    }
    invalidateOptionsMenu()
  }

  override fun addMoreIconClicked() {
    // Saves with the view's date with seconds zeroed, then logs an analytics event with the
    // radial-menu timestamp when the view model allows it.
    eventFragment.save(date)

    if (viewModel.shouldLogEvent()) {
      EventLogging.logEvent(getSegmentEventForEvent(), EventProperty.RADIAL_MENU_TIMESTAMP, viewModel.menuClosed)
    }
  }

  private fun getSegmentEventForEvent(): AnalyticsEvent {
    val event = viewModel.gkEvent
    // Checks run in order and the first match wins; any event that is not a note, insulin,
    // medication or food is logged as exercise.
    return when (event) {
      is GKNote -> AnalyticsEvent.ADD_EVENT_CREATED_CUSTOM_NOTE
      is GKInsulin -> AnalyticsEvent.ADD_EVENT_CREATED_CUSTOM_INSULIN
      is GKMedication -> AnalyticsEvent.ADD_EVENT_CREATED_CUSTOM_MEDICATION
      is GKFood -> AnalyticsEvent.ADD_EVENT_CREATED_CUSTOM_FOOD
      else -> AnalyticsEvent.ADD_EVENT_CREATED_CUSTOM_EXERCISE
    }
  }

  override var date: Date?
    get() = dateTimeView.dateWithZeroSeconds
    set(date) { dateTimeView.date = date }
  override val menuClosedTime get() = viewModel.getActivityOpenedFormatted()
  override fun saveIconClicked() { onSaveAll() }
  override fun getSkinnableChildren(): List<View> = listOf(findViewById(R.id.toolbar))

  fun enableDateTimeChange(enabled: Boolean) {
    dateTimeView.isEnabled = enabled
  }

  enum class Mode {
    ADD, CREATE, EDIT, EDIT_NO_DELETE
  }

  /**
   * Always 0; refreshMenuItem and onSaveAll use the fragment's own count instead.
   */
  override val numberOfSelectedItems: Int = 0
}
