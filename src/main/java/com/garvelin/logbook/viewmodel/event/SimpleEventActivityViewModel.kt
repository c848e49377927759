/*
 * Drives a screen that adds or edits one biometric reading (weight, blood pressure or A1C), chosen
 * by extras on the launching Intent. setUp must run first because it fills the lateinit mode,
 * event class and event, and every getter reads them, so an earlier call throws. The view from
 * getContentView writes input into the shared event and reports validity through validator, which
 * posts InputValidated on action. save and delete persist through the database helper, notify
 * observers of the event content URI, then post Finish carrying a result Intent.
 */
package com.garvelin.logbook.viewmodel.event

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import app.preferences.AppPreferences
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.biometricdata.GKA1C
import com.garvelin.data.gkmodels.biometricdata.GKBiometricData
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.library.provider.EventProvider
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.model.EventBinder
import com.garvelin.logbook.model.activity.SimpleEventActivityAction
import com.garvelin.logbook.ui.event.A1CInputView
import com.garvelin.logbook.ui.event.BloodPressureInputView
import com.garvelin.logbook.ui.event.WeightInputView
import com.garvelin.util.DateUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Date

class SimpleEventActivityViewModel(private val appContext: Context) :
    ViewModel(), KoinComponent {

    enum class Mode {
        ADD,
        EDIT
    }

    /**
     * Injected lazily through Koin, so each dependency is resolved on first use rather than at
     * construction.
     */
    private val databaseHelper: GarvelinDatabaseHelper by inject()
    private val contentResolver: ContentResolver by inject()
    private val eventMetaData: EventProvider.GKEventMetaData by inject()

    private lateinit var mode: Mode
    private lateinit var eventClass: Class<GKBiometricData>
    private var hostSkin: Skin? = null
    private lateinit var event: GKBiometricData
    private lateinit var initialDateTime: Date
    /**
     * Changed only by validator and starts false, so anything gated on it stays closed until an
     * input view first reports.
     */
    var isInputValid: Boolean = false
        private set
    val action = MutableLiveData<Any>()
    /**
     * Handed to each input view; every call both records validity and emits InputValidated so the
     * observer can re-read isInputValid.
     */
    val validator: (valid: Boolean) -> Unit = {
        isInputValid = it
        action.setValue(SimpleEventActivityAction.InputValidated)
    }

    fun getToolbarTitle(): String {
        val actionId = when (mode) {
            Mode.ADD -> com.garvelin.logbook.R.string.add_blank
            Mode.EDIT -> com.garvelin.logbook.R.string.edit_blank
        }
        // The string resource takes the class label as its argument, e.g. add_blank formatted with
        // the weight label in ADD mode.
        return appContext.getString(actionId, getEventClassString())
    }

    fun getDeleteButtonTitle(): String {
        return appContext.getString(
            com.garvelin.logbook.R.string.delete_blank,
            getEventClassString()
        )
    }

    /**
     * Every view receives the same event instance that save later stores, so whatever the view
     * binds into it is what gets written.
     */
    fun getContentView(context: Context): EventBinder<*> {
        return when (eventClass) {
            GKWeight::class.java -> WeightInputView(
                context,
                event as GKWeight,
                validator
            )
            GKBloodPressure::class.java -> BloodPressureInputView(
                context, event as GKBloodPressure, validator
            )
            GKA1C::class.java -> A1CInputView(
                context,
                event as GKA1C,
                validator
            )
            else -> throw IllegalArgumentException("Can't handle this one!")
        }
    }

    fun getAddButtonsVisibility(): Int {
        return when (mode) {
            Mode.ADD -> View.VISIBLE
            Mode.EDIT -> View.GONE
        }
    }

    fun getDeleteButtonsVisibility(): Int {
        return when (mode) {
            Mode.ADD -> View.GONE
            Mode.EDIT -> View.VISIBLE
        }
    }

    fun isMenuVisible(): Boolean {
        return mode == Mode.EDIT
    }

    /**
     * Only ADD mode for weight or blood pressure shows the option; A1C and every EDIT hide it.
     */
    fun getConnectSmartScaleVisibility(): Int {
        return when (mode) {
            Mode.ADD -> when (eventClass) {
                GKA1C::class.java -> View.GONE
                else -> View.VISIBLE
            }
            Mode.EDIT -> View.GONE
        }
    }

    fun save(eventBinder: EventBinder<*>, dateTime: Date) {
        // Binding runs first so the view's values land in event before the timestamp from dateTime
        // is set, and the sync timestamp uses the stored server offset before the record is
        // written.
        eventBinder.bindEvent()
        event.timestampGMT = dateTime
        event.setSyncTimestampToNow(
            appContext,
            AppPreferences.getServerOffset(appContext)
        )
        databaseHelper.createOrUpdate(appContext, event)
        finish(true)
    }

    fun delete() {
        databaseHelper.markForDeletion(appContext, event)
        finish(false)
    }

    private fun finish(isNewOrUpdatedEvent: Boolean) {
        // Both save and delete notify the content URI so observers reload; the count extra is
        // added only after a save, letting the caller tell the two outcomes apart.
        contentResolver.notifyChange(eventMetaData.CONTENT_URI, null)
        val data = Intent()
        if (isNewOrUpdatedEvent) {
            data.putExtra("selected_items_count", 1)
        }
        action.setValue(SimpleEventActivityAction.Finish(data))
    }

    private fun getEventClassString(): String {
        return appContext.getString(
            when (eventClass) {
                GKWeight::class.java -> com.garvelin.logbook.R.string.weight
                GKBloodPressure::class.java -> com.garvelin.logbook.R.string.blood_pressure
                GKA1C::class.java -> com.garvelin.logbook.R.string.a1c
                else -> 0
            }
        )
    }

    fun setUp(intent: Intent) {
        // The cast throws if the mode extra is absent, so callers must always supply it.
        mode = intent.getSerializableExtra("mode") as Mode
        @Suppress("UNCHECKED_CAST")
        eventClass = intent
            .getSerializableExtra("event_class_name") as Class<GKBiometricData>
        when (mode) {
            Mode.EDIT -> {
                // EDIT requires a parcelled event (the !! throws otherwise), and the editor starts
                // from its stored timestamp.
                event = intent.getParcelableExtra("event")!!
                initialDateTime = event.timestampGMT
            }
            Mode.ADD -> {
                event = when (eventClass) {
                    // ADD builds a fresh instance marked manual and starts the editor at the
                    // current GMT time.
                    GKWeight::class.java -> GKWeight().also { it.setManual() }
                    GKBloodPressure::class.java -> GKBloodPressure().also { it.setManual() }
                    GKA1C::class.java -> GKA1C().also { it.setManual() }
                    else -> throw IllegalArgumentException("Can't handle this one!")
                }
                initialDateTime = DateUtil.nowGMT
            }
        }
        // Safe cast: the skin is optional and stays null when absent or of another type; it is
        // only forwarded by getSmartScaleIntent.
        hostSkin = intent.getSerializableExtra("skin") as? Skin
    }

    fun getInitialDateTime(): Date {
        return initialDateTime
    }

    fun getSmartScaleIntent(): Intent {
        // Opens the sync splash in host mode for fitness devices, passing the host skin along.
        val syncIntent =
            Intent(appContext, SyncSplashActivity::class.java)
                .putExtra("syncSplashHostMode", true)
                .putExtra("fitnessDevices", true)
                .putExtra("skin", hostSkin)
        return syncIntent
    }
}
