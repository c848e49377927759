/*
 * Loads the device catalogue for the device-type selection screen and turns the user's checked
 * rows into type keys for navigation and analytics. setUp must run first: it reads the sync-flow
 * flag from the intent, takes the hardware-order timestamp from the shared FlowCoordinator bundle
 * and starts the device list load. The load writes into private state flows; loading tracks the
 * request, and deviceTypesAvailable derives from the list which of five type keys have at least
 * one device. logBtnClicked then sends either the post-enrollment event or the enrollment event,
 * depending on whether that timestamp was found.
 */
package com.garvelin.logbook.viewmodel.ftue

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel

import com.garvelin.data.models.device.DeviceList
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.utilities.filterDeviceListToDisplay
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.toDeviceList
import com.garvelin.logbook.activity.ftue.CheckedRows
import com.garvelin.logbook.activity.sync.DeviceListActivity
import com.garvelin.networking.ApiListener
import com.segment.analytics.Properties

import app.preferences.AppPreferences

import flow.FlowCoordinator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.transform

open class FtueDeviceTypeSelectionActivityViewModel(val context: Context) : ViewModel() {

    var isSyncFlow = false
        private set
    /**
     * Null until the list loads, and it stays null if the load fails.
     */
    private val _deviceList = MutableStateFlow<List<DeviceList.Device>?>(null)
    private val _loading = MutableStateFlow(false)
    /**
     * Non-null only when setUp found it in the FlowCoordinator bundle; it decides which event
     * logBtnClicked sends.
     */
    private var orderHardwareStartTimestamp: String? = null
    val loading: StateFlow<Boolean> = _loading
    /**
     * Emits a map with all five keys for each list value; a null list maps every key to false, and
     * a list holding one pump device gives pump true and the other four false.
     */
    val deviceTypesAvailable = _deviceList.transform { deviceList ->
        emit(
            hashMapOf<String, Boolean>().apply {
                put("meter", deviceList?.any { it.primaryType == "meter" } ?: false)
                put("pump", deviceList?.any { it.primaryType == "pump" } ?: false)
                put("insulin_pen", deviceList?.any { it.primaryType == "insulin_pen" } ?: false)
                put("fitness_and_health", deviceList?.any { it.primaryType == "fitness_and_health" } ?: false)
                put("cgm", deviceList?.any { it.primaryType == "cgm" } ?: false)
            }
        )
    }

    private fun getDeviceList() {
        DeviceListManager.getOrDownload(
            context,
            object : ApiListener<DeviceList>() {
                // Raised here and cleared in both onSuccess and onError.
                override fun onPreExecute() {
                    _loading.value = true
                }

                override fun onSuccess(result: DeviceList) {
                    val appConfig = AppPreferences.getAppConfig(context)

                    // Filters the list by the app config's device features when a config with
                    // features exists, otherwise keeps the full list.
                    _deviceList.value = result.toDeviceList(context).let { deviceList ->
                        appConfig?.deviceFeatures?.filterDeviceListToDisplay(deviceList)
                            ?: deviceList
                    }
                    _loading.value = false
                }

                override fun onError(e: Throwable?) {
                    _loading.value = false
                }
            }
        )
    }

    /**
     * Maps checked rows to device list keys in a fixed order; for example, bgm and cgm checked
     * give [meter, cgm]. The no-devices row adds nothing.
     */
    fun checkedRowsToDeviceListTypes(checkedRows: CheckedRows): List<String> {
        val selectedDeviceTypes = mutableListOf<String>()
        if (checkedRows.bgmRow) {
            selectedDeviceTypes.add("meter")
        }
        if (checkedRows.fitnessRow) {
            selectedDeviceTypes.add("fitness_and_health")
        }
        if (checkedRows.pumpRow) {
            selectedDeviceTypes.add("pump")
        }
        if (checkedRows.insulinPenRow) {
            selectedDeviceTypes.add("insulin_pen")
        }
        if (checkedRows.cgmRow) {
            selectedDeviceTypes.add("cgm")
        }
        return selectedDeviceTypes
    }

    fun getDeviceTypeBundle(
        devicesTypes: List<String>,
        isOnboarding: Boolean
    ) = DeviceListActivity.getDeviceTypeBundle(devicesTypes, isOnboarding, false)

    /**
     * Mutates and returns the same intent, adding the sync flag only when it is true.
     */
    fun getResultIntent(sourceIntent: Intent) = sourceIntent.apply {
        if (isSyncFlow) putExtra("sync_flow", true)
    }

    /**
     * The analytics keys differ from the device list keys: fitness is logged as fitness_app and
     * the no-devices row as none.
     */
    private fun getSelectedDevicesLogTypes(checkedRows: CheckedRows): Array<String> {
        val selectedTypes = ArrayList<String>()
        if (checkedRows.bgmRow) selectedTypes.add("meter")
        if (checkedRows.pumpRow) selectedTypes.add("pump")
        if (checkedRows.insulinPenRow) selectedTypes.add("insulin_pen")
        if (checkedRows.cgmRow) selectedTypes.add("cgm")
        if (checkedRows.fitnessRow) selectedTypes.add("fitness_app")
        if (checkedRows.noDevicesRow) selectedTypes.add("none")
        return selectedTypes.toTypedArray()
    }

    private fun logEvent(checkedRows: CheckedRows) {
        EventLogging.logEnrollmentEvent(
            EventLoggingConstants.AnalyticsEvent.ENROLLMENT_DEVICES,
            AppPreferences.getCppStartedTimestamp(context),
            getSelectedDevicesLogTypes(checkedRows)
        )
    }

    private fun logPostEnrollmentEvent() {
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.POST_EN_ORDER_HARDWARE_DEVICES,
            Properties().apply {
                put(
                    EventLoggingConstants.EventProperty.POST_EN_ORDER_HARDWARE_START_TIMESTAMP.toString(),
                    orderHardwareStartTimestamp
                )
            }
        )
    }

    fun logBtnClicked(checkedRows: CheckedRows) {
        if (orderHardwareStartTimestamp != null) {
            logPostEnrollmentEvent()
        } else {
            logEvent(checkedRows)
        }
    }

    fun setUp(intent: Intent) {
        isSyncFlow = intent.getBooleanExtra("sync_flow", false)
        FlowCoordinator.bundle?.let {
            orderHardwareStartTimestamp = it.getString(
                "post_en_order_hardware_start_timestamp"
            )
        }

        getDeviceList()
    }
}
