/*
 * Shows one pen insulin dose, found by a guid in the saved state, and lets the user mark it as
 * primed or injected. loadInsulin reads the record into a state flow. A collector started in init
 * turns each non-null record into a ViewState: updateState builds the current and original dose
 * texts, and reduceViewState adds the date, time, edited-at text and the checked button.
 * savePrimedStatus sets the checked button first, then changes the held record in place, writes it
 * to the database and clears the stats caches. Nothing is saved until loadInsulin has put a record
 * into the flow.
 */
package com.garvelin.logbook.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.models.MedicationConstants
import com.garvelin.data.models.device.DeviceList
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.i18n.geUnitDisplayText
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.library.utilities.getDevice
import com.garvelin.library.utilities.getSyncDeviceType
import com.garvelin.library.utilities.isEdited
import com.garvelin.library.utilities.showUnknownMedicationName
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.logbook.utility.InsulinPenHelper
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class EditPenInsulinDoseDetailsActivityViewModel(
    private val app: Application,
    savedStateHandle: SavedStateHandle,
    private val databaseHelper: GarvelinDatabaseHelper,
    private val repository: PenInsulinDoseRepository
) : AndroidReduxViewModel<EditPenInsulinDoseDetailsActivityViewModel.ViewState>(
    app,
    ViewState()
) {

    /**
     * Required navigation argument: building the view model without it throws before init runs.
     */
    val guid: String = savedStateHandle["guid"] ?: throw IllegalArgumentException("(guid to ${GKInsulin::class.simpleName}) is null!")

    /**
     * Holds null until loadInsulin completes. The collector receives that null first, and
     * updateState leaves the state unchanged for it.
     */
    private val _gkInsulin = MutableStateFlow<GKInsulin?>(null)
    /**
     * The setter cancels the job it replaces, so at most one collector writes the state at a time.
     */
    private var collectDataJob: Job? = null
        set(value) {
            field?.cancel()
            field = value
        }

    init {
        collectDataAndSetState()
    }

    private fun collectDataAndSetState() {
        collectDataJob = viewModelScope.launch {
            // A StateFlow delivers its current value at once and then only distinct new values, so
            // each load that finds a different record rebuilds the state.
            _gkInsulin.collect { insulin ->
                val newState = updateState(state.value, insulin)
                setState { newState }
            }
        }
    }

    data class CurrentInsulin(
        val insulinName: String = "",
        val extraTitle: String = "",
        val unitText: String = "",
        val isIncomplete: Boolean = false
    )

    data class OriginalInsulin(
        val insulinName: String = "",
        val extraTitle: String = "",
        val unitText: String = "",
        val show: Boolean = false
    )

    data class ViewState(
        val currentInsulin: CurrentInsulin = CurrentInsulin(),
        val originalInsulin: OriginalInsulin = OriginalInsulin(),
        val dateText: String = "",
        val timeText: String = "",
        val editedAtText: String = "",
        val isEditable: Boolean = false,
        val primedStatusCheckedButton: Int = 0
    ) {
        /**
         * Every field is derived from insulin and the two given parts, so nothing from the
         * receiver survives. editable must be non-null, or the !! throws.
         */
        fun reduceViewState(
            app: Application,
            insulin: GKInsulin,
            currentInsulin: CurrentInsulin,
            originalInsulin: OriginalInsulin
        ): ViewState = ViewState(
            currentInsulin = currentInsulin,
            originalInsulin = originalInsulin,
            dateText = formatDate(insulin.timestamp),
            timeText = formatTime(insulin.timestamp),
            editedAtText = formatEditedAtText(app, insulin),
            isEditable = insulin.editable!!,
            primedStatusCheckedButton = mapPrimedStatusToButton(insulin.primedStatus())
        )

        /**
         * When the formatter returns null, the label is empty instead of failing.
         */
        private fun formatDate(timestamp: Date): String =
            LocalizedDateUtil.formatCommaSeparatedGmt(timestamp)
                ?: ""

        private fun formatTime(timestamp: Date): String =
            LocalizedDateUtil.formatReadingTimeGmt(timestamp)
                ?: ""

        private fun formatEditedAtText(context: Context, insulin: GKInsulin): String {
            val insulinUpdatedTimestamp = insulin.updatedAtTimestamp
            // The edited-at line appears only when the record has both an update timestamp and an
            // acceptedPrime value, which updateInsulin sets together. The timestamp is parsed as
            // an ISO 8601 GMT string.
            return if (insulinUpdatedTimestamp != null && insulin.acceptedPrime != null) {
                val editedDate = DateUtil.parseDateFromISO8601GmtString(insulinUpdatedTimestamp)!!
                context.getString(
                    R.string.edited_at,
                    LocalizedDateUtil.formatDayMonthYearTime(context, editedDate)
                )
            } else ""
        }

        /**
         * Maps each primed status to the id of its radio button; savePrimedStatus repeats the same
         * mapping.
         */
        private fun mapPrimedStatusToButton(status: GKInsulin.PrimedStatus): Int {
            return when (status) {
                GKInsulin.PrimedStatus.PRIMED -> R.id.primedButton
                GKInsulin.PrimedStatus.INJECTED -> R.id.injectedButton
            }
        }
    }

    suspend fun updateState(viewState: ViewState, insulin: GKInsulin?): ViewState {
        // A null record returns the given state unchanged, which covers the moment before loading
        // finishes.
        return if (insulin == null) viewState
        else {
            // When no device is found, an empty Device is used, so texts built from device.model
            // fall back to the sync device type's uniqueName.
            val device = insulin.getDevice(app) ?: DeviceList.Device()
            val syncDeviceType = repository.getSyncDeviceType(insulin)
            val currentInsulin = getCurrentInsulin(insulin, device, syncDeviceType)
            val originalInsulin = getOriginalInsulin(insulin, device, syncDeviceType)
            viewState.reduceViewState(app, insulin, currentInsulin, originalInsulin)
        }
    }

    private suspend fun getCurrentInsulin(
        insulin: GKInsulin,
        device: DeviceList.Device,
        syncDeviceType: SyncDeviceType
    ): CurrentInsulin {
        // An incomplete dose gets a title naming its device, and its units are always shown as
        // unknown.
        val extraTitle = if (insulin.isIncomplete()) {
            app.getString(
                R.string.incomplete_dose_device,
                device.model ?: syncDeviceType.uniqueName
            )
        } else ""

        val unitText = if (insulin.isIncomplete()) {
            app.getString(R.string.unknown_units)
        } else {
            getUnitText(insulin.medicationValue)
        }

        // Precedence: an edited dose is named from its pen reference, then a non-empty stored name
        // is used, otherwise the unknown-insulin text.
        val insulinName = when {
            insulin.isEdited() -> getInsulinName(insulin, device, syncDeviceType)
            !insulin.name.isNullOrEmpty() -> getInsulinName(insulin.getName(), device, syncDeviceType)
            else -> app.getString(R.string.unknown_insulin)
        }
        return CurrentInsulin(insulinName, extraTitle, unitText, insulin.isIncomplete())
    }

    private suspend fun getOriginalInsulin(
        insulin: GKInsulin,
        device: DeviceList.Device,
        syncDeviceType: SyncDeviceType
    ): OriginalInsulin {
        // Only edited doses show an original block. Otherwise the default with show = false hides
        // it.
        return if (insulin.isEdited()) {
            val extraTitle = if (insulin.isOriginalDoseIncomplete()) {
                app.getString(
                    R.string.incomplete_dose_device,
                    device.model ?: syncDeviceType.uniqueName
                )
            } else {
                app.getString(R.string.original_dose)
            }
            val unitText = if (insulin.isOriginalDoseIncomplete()) {
                app.getString(R.string.unknown_units)
            } else {
                // The original amount comes from value, while the current amount comes from
                // medicationValue.
                getUnitText(insulin.value?.toFloat())
            }
            val insulinName = getInsulinName(insulin, device, syncDeviceType, true)
            OriginalInsulin(insulinName, extraTitle, unitText, true)
        } else {
            OriginalInsulin()
        }
    }

    private fun getUnitText(value: Float?): String {
        // Null, zero and negative amounts all show the unknown-units text. For example, 0f skips
        // formatting and returns R.string.unknown_units.
        val unitValue = value.takeIf { it != null && it > 0 }
        return if (unitValue != null) {
            String.format(
                "%s %s",
                InputUtility.formatNumberTwoDecimalsOptional(unitValue),
                MedicationConstants.MedicationType.INSULIN.getUnitsConstant().geUnitDisplayText(app, unitValue.toDouble())
            )
        } else {
            app.getString(R.string.unknown_units)
        }
    }

    private fun GKInsulin.isOriginalDoseIncomplete() =
        this.referenceCompatiblePenId == null || this.value?.toDouble() ?: 0.0 <= 0

    private suspend fun getInsulinName(insulin: GKInsulin, device: DeviceList.Device, syncDeviceType: SyncDeviceType, originalMedication: Boolean = false): String {
        // originalMedication chooses referenceCompatiblePenId for the original dose, while the
        // current dose uses referenceCompatiblePenIdValue. A null name becomes the unknown-insulin
        // text.
        val medicationName = getMedicationName(insulin, syncDeviceType, originalMedication)
        return medicationName?.let { getInsulinName(it, device, syncDeviceType) } ?: app.getString(R.string.unknown_insulin)
    }

    private suspend fun getMedicationName(insulin: GKInsulin, syncDeviceType: SyncDeviceType, originalMedication: Boolean = false): String? {
        // With no pen id, some sync device types hide the stored name by returning null. With a
        // pen id, the reference brand is used, or the generic insulin text when the lookup finds
        // nothing.
        return when (val referenceCompatiblePenId = if (originalMedication) insulin.referenceCompatiblePenId else insulin.referenceCompatiblePenIdValue) {
            null -> if (syncDeviceType.showUnknownMedicationName()) null else insulin.getName()
            else -> repository.getMedicationReferenceByPenId(referenceCompatiblePenId)?.brand ?: app.getString(R.string.insulin)
        }
    }

    private fun getInsulinName(
        medicationName: String,
        device: DeviceList.Device,
        syncDeviceType: SyncDeviceType
    ) = InsulinPenHelper.getNameAndType(app, medicationName, syncDeviceType, device.model)

    /**
     * Changes the given object in place: acceptedPrime is true only for PRIMED. The update and
     * sync timestamps are also refreshed, the sync timestamp adjusted by the stored server offset.
     */
    private fun updateInsulin(insulin: GKInsulin, primedStatus: GKInsulin.PrimedStatus): GKInsulin {
        insulin.acceptedPrime = primedStatus == GKInsulin.PrimedStatus.PRIMED
        insulin.updatedAtTimestamp = DatabaseHelper.getCurrentModificationTimeISO8601GmtString(app)
        insulin.updatedByClient = true
        insulin.setSyncTimestampToNow(app, AppPreferences.getServerOffset(app))
        return insulin
    }

    /**
     * Before a record is loaded, this reports NO_METER.
     */
    fun getSyncDeviceType() = _gkInsulin.value?.getSyncDeviceType(app) ?: SyncDeviceType.NO_METER

    fun loadInsulin() {
        viewModelScope.launch {
            // A record equal to the current value causes no new emission, so the state is not
            // rebuilt.
            _gkInsulin.value = databaseHelper.insulinDao.queryForId(guid)
        }
    }

    fun savePrimedStatus(status: GKInsulin.PrimedStatus) {
        val primedStatusChecked = when (status) {
            GKInsulin.PrimedStatus.PRIMED -> R.id.primedButton
            GKInsulin.PrimedStatus.INJECTED -> R.id.injectedButton
        }

        // The button state changes even when no record is loaded yet.
        launchSetState(viewModelScope) {
            copy(primedStatusCheckedButton = primedStatusChecked)
        }

        // The flow keeps the same object after this in-place change, so the collector gets no new
        // value and only the checked button changes in the state.
        _gkInsulin.value?.apply {
            val insulin = updateInsulin(this, status)
            databaseHelper.createOrUpdate(app, insulin)
            // Clears cached statistics so they are computed again with the changed dose.
            StatsDataSource.invalidateCaches(false)
        }
    }
}
