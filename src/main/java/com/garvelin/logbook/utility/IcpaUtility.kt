/*
 * Decides, after sign-in or sign-up, whether to start the get-started flow, the sync tutorial or
 * the sync splash screen, and answers enrollment questions about welcome kits and shops.
 * goToGetStartedFlowIfRequired takes the given device type or picks one by priority from the
 * stored devices (plus database meters on first login), records isBluetoothNeeded, then branches
 * on intent extras. The get-started path fetches the device list asynchronously and starts the
 * flow from its callback. The welcome-kit helpers read the stored sync devices and the user's
 * enrollment data from preferences.
 */
package com.garvelin.logbook.utility

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.device.DeviceList
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.library.utilities.ProConnectUtility
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.flows.FlowConstants
import com.garvelin.logbook.flows.GetStartedFlow
import com.garvelin.logbook.viewmodel.sync.SyncActivityViewModel
import com.garvelin.networking.ApiListener
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.DateUtil
import flow.FlowCoordinator
import app.preferences.AppPreferences
import java.io.Serializable
import java.sql.SQLException
import java.util.ArrayList
import java.util.Date

object IcpaUtility {
    /**
     * Set only by goToGetStartedFlowIfRequired once it passes its preference check; it keeps its
     * last value between calls and is exposed as a static field to Java callers.
     */
    @JvmStatic
    var isBluetoothNeeded: Boolean = false
        private set

    // Picks the first device by priority: bluetooth, pump, CGM, Validic, cloud, Medtronic.
    private fun getSelectedSyncDeviceType(context: Context, firstLogin: Boolean): SyncDeviceType {
        // Copied into a mutable list so that meters from the database can be appended on first
        // login.
        val deviceTypes = SyncDeviceStorageManager.getDevices(context).toMutableList()
        if (firstLogin) {
            try {
                deviceTypes.addAll(getSyncedMeters(context))
            } catch (e: SQLException) {
                // A database failure is only printed, so selection goes on with the stored devices
                // alone.
                e.printStackTrace()
            }

        }
        // A device can match several groups, and the when below takes the first non-empty group.
        // Sorting by uniqueName makes the pick repeatable: with two bluetooth devices, the one
        // whose name sorts first wins.
        val bleDevices = deviceTypes.filter { it.usesBluetooth() }.sortedBy { it.uniqueName }
        val pumpDevices = deviceTypes.filter { it.isPump() }.sortedBy { it.uniqueName }
        val cgmDevices = deviceTypes.filter { it.isCgm() }.sortedBy { it.uniqueName }
        val validicDevices = deviceTypes.filter { it.transportType === TransportType.VALIDIC }.sortedBy { it.uniqueName }
        val cloudDevices = deviceTypes.filter { it.transportType === TransportType.CLOUD }.sortedBy { it.uniqueName }
        val medtronicDevices = deviceTypes.filter { it.transportType === TransportType.MEDTRONIC }.sortedBy { it.uniqueName }
        return when {
            bleDevices.isNotEmpty() -> bleDevices[0]
            pumpDevices.isNotEmpty() -> pumpDevices[0]
            cgmDevices.isNotEmpty() -> cgmDevices[0]
            validicDevices.isNotEmpty() -> validicDevices[0]
            cloudDevices.isNotEmpty() -> cloudDevices[0]
            medtronicDevices.isNotEmpty() -> medtronicDevices[0]
            else -> SyncDeviceType.NO_METER
        }
    }

    // Maps the stored, non-deleted meters (excluding test models) to their sync device types.
    @Throws(SQLException::class)
    private fun getSyncedMeters(context: Context): List<SyncDeviceType> {
        // Excludes the listed models and soft-deleted rows.
        val meters = DatabaseHelper.getHelper(context).meterDao.queryBuilder()
                .where()
                .notIn("model", listOf("SimuTron6000", "N", "N POP", "Dummy device"))
                .and()
                .eq("softDeleted", false)
                .query()
        return meters.map { meter: GKMeter? -> SyncDeviceStorageManager.identify(context, meter) }.toList()
    }

    @JvmStatic
    @JvmOverloads
    fun goToGetStartedFlowIfRequired(activity: Activity, flowIntent: Intent, forStartSync: SyncDeviceType? = null, forceShow: Boolean = false, firstLogin: Boolean = false) {
        // Runs only while the get-started screen is not marked as shown, unless forceShow is set;
        // of the branches below, only the Validic one marks it as shown.
        if (!AppPreferences.isGetStartedScreenShown(activity) || forceShow) {
            var syncDeviceType = forStartSync ?: getSelectedSyncDeviceType(activity, firstLogin)
            // Both the bluetooth check and the NO_METER check must pass, so NO_METER always leaves
            // this false.
            isBluetoothNeeded = syncDeviceType.usesBluetooth() && syncDeviceType != SyncDeviceType.NO_METER
            val isFromReact = flowIntent.getBooleanExtra("reactSignUp", false)
            // Takes the get-started path when neither welcome-kit extra is set, or when the device
            // uses bluetooth and the sign-up did not come from React. For example, with
            // bundle_welcome_kit_shown true, a bluetooth device and reactSignUp false, it still
            // enters.
            if ((!flowIntent.getBooleanExtra("bundle_welcome_kit_shown", false)
                            && !flowIntent.getBooleanExtra("bundle_requires_welcome_kit", false)) || (syncDeviceType.usesBluetooth() && !isFromReact)) {
                if (syncDeviceType != SyncDeviceType.NO_METER && syncDeviceType.deviceIsNotInsuletUsbOrValidic()) {
                    // A paired Accu-Chek replaces the selected type, so the flow and the tutorial
                    // use the paired model.
                    if (SyncDeviceType.isBleAccuChek(syncDeviceType) && BlePairingUtility.isAccuChekPaired(activity)) {
                        syncDeviceType = BlePairingUtility.getPairedAccuChekDevice(activity)
                    }
                    val extras = Bundle()
                    val devices = ArrayList<DeviceList.Device?>()
                    // The download is asynchronous and the method returns right after it; on
                    // failure onError starts the sync tutorial unless a welcome kit is required.
                    DeviceListManager.getOrDownload(activity, object : ApiListener<DeviceList>() {
                        override fun onPreExecute() {}

                        override fun onSuccess(deviceList: DeviceList) {
                            // Looks the device up by the type's string. Only the Contour Next One
                            // BT gets a placeholder entry when it is missing; for other types the
                            // list can hold null.
                            var deviceStatus: DeviceList.Device? = deviceList.getForName(syncDeviceType.toString())
                            if (deviceStatus == null && syncDeviceType == SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT) {
                                deviceStatus = DeviceList.Device()
                                deviceStatus.nameAndroid = syncDeviceType.toString()
                            }
                            devices.add(deviceStatus)
                            extras.putParcelableArrayList("selectedDevices", devices)
                            FlowCoordinator.start(GetStartedFlow(activity, FlowConstants.Source.SYNC, null),
                                    activity, extras)
                        }

                        // Mirrors the fallback below: on a download failure the tutorial starts
                        // unless the intent requires a welcome kit.
                        override fun onError(error: Throwable?) {
                            if (!flowIntent.getBooleanExtra("bundle_requires_welcome_kit", false)) {
                                SyncActivityViewModel.startSyncTutorial(activity, syncDeviceType)
                            }
                        }
                    })
                    // Returns right away, so the fallback branches never run for this call, even
                    // though the callback fires later.
                    return
                }
            }
            // Reached when the get-started condition failed, or the type is NO_METER or an
            // excluded type. The sync tutorial starts unless a welcome kit is required.
            if (syncDeviceType != SyncDeviceType.NO_METER && syncDeviceType.deviceIsNotInsuletUsbOrValidic()) {
                if (!flowIntent.getBooleanExtra("bundle_requires_welcome_kit", false)) {
                    SyncActivityViewModel.startSyncTutorial(activity, syncDeviceType)
                    return
                }
            }
            // Validic devices skip the tutorial. The screen is marked as shown, and the splash
            // activity is opened with the start-sync flag and the device type.
            if (syncDeviceType.transportType == TransportType.VALIDIC) {
                AppPreferences.setGetStartedScreenShown(activity, true)
                val syncSplashIntent = Intent(activity, SyncSplashActivity::class.java)
                syncSplashIntent.putExtra("garvelin_action_start_sync", true)
                syncSplashIntent.putExtra("sync_device_type", syncDeviceType as Serializable)
                syncSplashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(syncSplashIntent)
            }
        }
    }

    @JvmStatic
    fun goToGetStartedFlowIfRequired(activity: Activity, flowIntent: Intent, firstLogin: Boolean) {
        // Same as the main method with no preset device type and forceShow off.
        goToGetStartedFlowIfRequired(activity, flowIntent, null, false, firstLogin)
    }

    @JvmStatic
    fun isWelcomeKitEligible(context: Context?): Boolean {
        val user = AppPreferences.getGKUser(context)
        // Eligible when the user is dropship or has UNIQUE or SHARED enrollment, and at least one
        // stored device also needs hardware.
        val eligible = ProConnectUtility.isDropship(context) || user.enrollmentType == GKUser.EnrollmentType.UNIQUE || user.enrollmentType == GKUser.EnrollmentType.SHARED
        return eligible && hardwareRequiresWelcomeKit(context)
    }

    @JvmStatic
    fun requiresShop(context: Context?): Boolean {
        // A shop is needed only when there is no generic enrollment data and the user is not
        // dropship.
        return AppPreferences.getGenericEnrollmentData(context) == null &&
                !ProConnectUtility.isDropship(context)
    }

    fun allDevicesRequireHardware(context: Context?): Boolean {
        val devices = SyncDeviceStorageManager.getDevices(context)
        // With no devices this returns false, not the vacuous true an empty loop would give.
        if (devices.isEmpty()) {
            return false
        }
        for (device in devices) {
            // Hardware here means a microcontroller transport, USB, a pump or a CGM. One device
            // with none of these makes the whole answer false.
            if (device.transportType != TransportType.MICROCONTROLLER &&
                    !device.usesUsb() && !device.isPump && !device.isCgm
            ) {
                return false
            }
        }
        return true
    }

    fun hardwareRequiresWelcomeKit(context: Context?): Boolean {
        val devices = SyncDeviceStorageManager.getDevices(context)
        for (device in devices) {
            // Uses the same hardware test as allDevicesRequireHardware, but any single match is
            // enough; no devices gives false.
            if (device.transportType == TransportType.MICROCONTROLLER ||
                    device.usesUsb() || device.isPump || device.isCgm
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Delegates to DateUtil with the majority age read from preferences.
     */
    fun isMinor(context: Context?, dob: Date?): Boolean
            = DateUtil.isMinor(dob, AppPreferences.getMajorityAge(context))
}
