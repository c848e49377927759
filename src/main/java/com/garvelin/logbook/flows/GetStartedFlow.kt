/*
 * Decides which onboarding screen follows device selection and where the user ends up afterwards.
 * The origin relay reads "selectedDevices" from the starting bundle, works out a device type (or
 * uses the override), and routes to "getStarted", "uploaderTutorial", "mainActivity" or null. Each
 * marked step posts an activity, and its relay picks the next step from the state of the activity
 * that just ran. The type field is set in the origin relay and read lazily when the GetStarted
 * screen is posted, so the origin must run first. With a SYNC source the shared relay finishes the
 * coordinator instead of returning to "mainActivity".
 */
package com.garvelin.logbook.flows

import android.content.Context
import com.garvelin.data.models.device.DeviceList
import com.garvelin.library.utilities.UserUtil
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.GetStartedActivity
import com.garvelin.logbook.activity.sync.CloudAccountActivity
import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.logbook.activity.sync.UploaderActivity
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import flow.Flow
import net.belnozo.easyflows.FlowActivity
import flow.FlowCoordinator

class GetStartedFlow(
    packageContext: Context,
    source: FlowConstants.Source,
    syncDeviceTypeOverride: SyncDeviceType?,
) : Flow(packageContext) {
    /**
     * Assigned only inside the origin relay, so reading it before that relay runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var type: SyncDeviceType

    init {
        // Picks the first screen from the selected devices or the given override
        setOrigin("getStarted") { _, _, bundle ->
            val selectedDevices = bundle?.getParcelableArrayList<DeviceList.Device>("selectedDevices")
            // A non-null override is used even when it is NO_METER, and then the device list is
            // not scanned for a type.
            type = syncDeviceTypeOverride ?: checkForBleOrCgmDevice(selectedDevices)
            if (type == SyncDeviceType.NO_METER) {
                if (selectedDevices == null || !checkForUploaderDevices(selectedDevices)) {
                    // Reached only when type is NO_METER, so with an override this tests whether
                    // the override itself counts as an uploader device.
                    if(!(syncDeviceTypeOverride != null && checkIfUploaderDevice(type))){
                        // For a SYNC source this yields null instead of a step name.
                        if (source != FlowConstants.Source.SYNC) "mainActivity" else null
                    } else{"uploaderTutorial"}
                } else {
                    "uploaderTutorial"
                }
            } else {
                "getStarted"
            }
        }

        if (source != FlowConstants.Source.SYNC) {
            endsAt("mainActivity")
        }

        // Shared by the cloud branch of "getStarted", by "cloudAccount" and by "syncTutorial", so
        // all three end the same way for a given source.
        val lastPostRelay: (Flow, FlowActivity) -> String? = { _, _ ->
            if (source != FlowConstants.Source.SYNC) {
                "mainActivity"
            } else {
                FlowCoordinator.finish()
                null
            }
        }

        followedBy(
            marks("getStarted", post(GetStartedActivity::class.java) {
                // Lazy, so the value is read when the screen is posted, after the origin relay has
                // assigned type.
                putLazySerializable("sync_device_type") { type }
                ignoreCondition()
            }),
            { flow: Flow, previousActivity: GetStartedActivity ->
                when {
                    // The cloud check comes first, so if both cloud and uploader flags are true
                    // the cloud path wins.
                    previousActivity.isCloudDeviceSelected -> {
                        if (previousActivity.shouldDisplayCloudTutorial) {
                            "cloudAccount"
                        } else {
                            lastPostRelay(flow, previousActivity)
                        }
                    }
                    previousActivity.isUploaderDeviceSelected -> {
                        "uploaderTutorial"
                    }
                    else -> {
                        "syncTutorial"
                    }
                }
            }
        )

        followedBy(
            marks("cloudAccount", post(CloudAccountActivity::class.java) {
                ignoreCondition()
                // The extras come from a GetStartedActivity, so this step relies on being entered
                // from "getStarted".
                withExtras { it: GetStartedActivity -> it.getCloudTutorialBundle() }
            }),
            lastPostRelay
        )

        followedBy(
            marks("syncTutorial", post(SyncActivity::class.java) {
                ignoreCondition()
                withExtras { it: GetStartedActivity -> it.getSyncTutorialbundle() }
                putBoolean("isOnboardingFlow", true)
            }),
            lastPostRelay
        )

        followedBy(
            marks("uploaderTutorial", post(UploaderActivity::class.java) {
                ignoreCondition()
                if (syncDeviceTypeOverride != null) {
                    // With an override, the step gets a one-item list holding the stored device
                    // whose name matches the override's string form, not the flow bundle's list.
                    putParcelableArrayList(
                        "selectedDevices",
                        arrayListOf(DeviceListManager.getOrEmpty(packageContext).getForName(syncDeviceTypeOverride.toString()))
                    )
                } else {
                    flowBundle.getParcelableArrayList<DeviceList.Device>("selectedDevices")?.let {
                        putParcelableArrayList("selectedDevices", it)
                    }
                }
                putString("source", "enrollment")
            }),
            "mainActivity"
        )

        // The first-start flag is true only for an ONBOARDING source, not for other non-SYNC
        // sources.
        marks("mainActivity", post(MainActivity::class.java) {
            asNewTask()
            putBoolean("bundle_first_start_after_enrollment", source == FlowConstants.Source.ONBOARDING)
        })
    }

    /**
     * Returns the first qualifying type in list order, or NO_METER for a null or empty list or
     * when nothing passes both filters. For example, if the first device's type fails a filter and
     * the second passes both, the second device's type is returned.
     */
    private fun checkForBleOrCgmDevice(deviceListDevices: List<DeviceList.Device>?): SyncDeviceType {
        var type = SyncDeviceType.NO_METER

        if (deviceListDevices.isNullOrEmpty()) return type

        type = deviceListDevices
            .filterNotNull()
            .map { deviceItem: DeviceList.Device -> SyncDeviceType.fromString(deviceItem.name) }
            .filter { syncDeviceType: SyncDeviceType ->
                val transportType = syncDeviceType.transportType
                syncDeviceType.usesBluetooth() || transportType == TransportType.VALIDIC
                        || transportType == TransportType.CLOUD || transportType == TransportType.MEDTRONIC || transportType == TransportType.NFC_PLATE || syncDeviceType.isPump ||
                        syncDeviceType.isCgm
            }
            .filter(SyncDeviceType::deviceIsNotInsuletUsbOrValidic)
            .toList()
            .let { if(it.size >0) it[0] else SyncDeviceType.NO_METER }
        return type
    }

    private fun checkForUploaderDevices(deviceListDevices: List<DeviceList.Device>): Boolean {

        val devices = deviceListDevices.filterNotNull()
            .map { SyncDeviceType.fromString(it.name) }
        // An empty mapped list has no uploader device, so like a missing list it does not lead to
        // "uploaderTutorial".
        if (devices.isEmpty()) return false
        // Every device must qualify, so one failing device returns false at once. Because && binds
        // tighter than ||, a device qualifies if it is an uploader, or if the user cannot order
        // hardware and it is not Bluetooth.
        devices.forEach { syncDeviceType ->
            val transportType = syncDeviceType.transportType
            if (transportType == TransportType.UPLOADER || !UserUtil.canOrderHardware(flowContext) && transportType != TransportType.BLUETOOTH) {
                // continue
            } else {
                return false
            }
        }
        return true
    }

    /**
     * Applies the same per-device test as the loop in checkForUploaderDevices, to a single type.
     */
    private fun checkIfUploaderDevice(syncDeviceType: SyncDeviceType): Boolean{
        val transportType = syncDeviceType.transportType
        if (transportType == TransportType.UPLOADER || !UserUtil.canOrderHardware(flowContext) && transportType != TransportType.BLUETOOTH) {
            return true
        } else {
            return false
        }
    }
}
