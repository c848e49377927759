/*
 * Reads and refreshes the supported device list and cloud connections kept in AppPreferences, and
 * maps names to SyncDeviceType values. download fetches the list, stamps it with the running app
 * version, stores it, then fetches cloud connections before reporting success. getOrDownload
 * reuses the stored list unless it is missing or older than the app. Lookups such as getByName,
 * brandModelPairFrom and the cloud helpers read only the stored copies, so they reflect remote
 * data only after a download has completed.
 */
package com.garvelin.localpersistence

import android.content.Context
import android.content.pm.PackageManager
import app.preferences.AppPreferences
import com.garvelin.data.models.DeviceInformation
import com.garvelin.data.models.device.CloudConnection
import com.garvelin.data.models.device.DeviceList
import com.garvelin.eventlogging.EventLogging
import com.garvelin.networking.ApiListener
import com.garvelin.networking.CloudConnectionsTask
import com.garvelin.networking.GetDeviceListTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.StringUtility
import com.garvelin.util.exception.PotentialBug
import retrofit2.Retrofit

object DeviceListManager {

    /**
     * Keeps BLE devices only if the system reports Bluetooth LE, USB devices only with host mode,
     * and devices using neither always. A device using both is kept when either works. Order is
     * preserved, and the result is never null despite the nullable type.
     */
    @JvmStatic
    fun removeNonSupportedDevices(
        context: Context,
        devices: List<DeviceList.Device>,
        usbHostModeSupported: Boolean
    ): List<DeviceList.Device>? {
        val filteredDevices: MutableList<DeviceList.Device> = ArrayList()
        for (device in devices) {
            val type = SyncDeviceType.fromString(device.getName())
            val usesBluetooth = type.usesBluetooth()
            val usesUsb = type.usesUsb()
            val supportsBle = usesBluetooth && isBleAvailable(context)
            val supportsUsb = usesUsb && usbHostModeSupported

            // if the device does not support BLE, nor UvC transfer, we are safe to add them for the display
            // as that integration does not rely on BLE & UvC
            if ((!usesBluetooth && !usesUsb)
                    || supportsBle || supportsUsb) {
                filteredDevices.add(device)
            }
        }
        return filteredDevices
    }

    /**
     * A null PackageManager counts as no BLE.
     */
    private fun isBleAvailable(context: Context): Boolean {
        val pm = context.packageManager
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    /**
     * Connected means a stored connection exists and has a start date. An entry without one counts
     * as not connected.
     */
    fun isCloudConnected(context: Context, syncDeviceType: SyncDeviceType): Boolean {
        return getCloudConnection(context, syncDeviceType)?.startDate != null
    }

    /**
     * Matches each stored integration string against the enum's toString. The first match wins,
     * and no match gives null.
     */
    fun getCloudConnection(context: Context, syncDeviceType: SyncDeviceType): CloudConnection? {
        return AppPreferences
            .getCloudConnections(context)!!
            .find { it.integration == syncDeviceType.toString() }
    }

    fun getLatestCloudTransferAttemptTimestamp(context: Context,
                                               syncDeviceType: SyncDeviceType): String? {
        return getCloudConnection(context, syncDeviceType)?.latestTransferAttempt
    }

    fun getCloudIconUrl(context: Context, syncDeviceType: SyncDeviceType): String? {
        return getCloudConnection(context, syncDeviceType)?.iconUrl
    }

    /**
     * Resolves in two steps: a direct match on a type's uniqueName or enum name, then a stored
     * device whose name or "brand model" equals the input, whose own name is resolved again. E.g.
     * "Acme X1" matches brand Acme, model X1. Null or unmatched names give NO_METER.
     */
    @JvmStatic
    fun getByName(context: Context, name: String?): SyncDeviceType {
        searchForType(name)?.let { return it }
        val devices = getOrEmpty(context).devices

        // Fall back to the remote device list, matching by device name or by "brand model"
        for (device in devices) {
            val brandModel = device.brand + " " + device.model
            if (name != null && (name.equals(device.name,
                    ignoreCase = true) || name.equals(brandModel, ignoreCase = true))) {
                searchForType(device.getName())?.let { return it }
            }
        }

        return SyncDeviceType.NO_METER
    }

    /**
     * uniqueName is tried across all types before any toString match, so a uniqueName equal to
     * another type's enum name takes priority. A null name never matches.
     */
    private fun searchForType(name: String?): SyncDeviceType? {
        for (deviceType in SyncDeviceType.values()) {
            if (deviceType.uniqueName.equals(name, ignoreCase = true)) return deviceType
        }
        for (deviceType in SyncDeviceType.values()) {
            if (deviceType.toString().equals(name, ignoreCase = true)) return deviceType
        }
        return null
    }

    /**
     * Unknown ids, including when no list is stored, give an empty brand and model.
     */
    fun getDeviceRefListName(context: Context, referenceDeviceId: String): DeviceList.BrandModelPair {
        val device = getOrEmpty(context).getForId(referenceDeviceId)
        return if (device != null) {
            DeviceList.BrandModelPair(device.brand, device.model)
        } else {
            DeviceList.BrandModelPair("", "")
        }
    }

    /**
     * Validic-transport types and CARELINK get an empty manufacturer and the localized display
     * name as model. Other types prefer the stored entry matching the enum name, else the
     * manufacturer title and display name. A null type with no stored entry gives empty fields and
     * logs a PotentialBug.
     */
    @JvmStatic
    fun brandModelPairFrom(
        syncDeviceType: SyncDeviceType?,
        context: Context
    ): DeviceList.BrandModelPair {
        val deviceName = syncDeviceType.toString()
        val deviceRef = DeviceListManager.getOrEmpty(context).getForName(deviceName)
        val manufacturer: String
        var model: String

        if (syncDeviceType?.transportType == TransportType.VALIDIC || syncDeviceType === SyncDeviceType.CARELINK) {
            manufacturer = ""
            model = context.getString(syncDeviceType!!.displayNameResourceId)
        } else {
            if (deviceRef != null) {
                manufacturer = deviceRef.brand
                model = deviceRef.model
            } else {
                manufacturer = syncDeviceType?.manufacturer?.getTitle(context) ?: run {
                    EventLogging.logCrashlyticsException(PotentialBug("SyncDeviceType.Manufacturer is " +
                            "null while we expect one: " + syncDeviceType))
                    ""
                }
                model = ""
                if (syncDeviceType != null) {
                    model = context.getString(syncDeviceType.displayNameResourceId)
                }
            }
        }

        return DeviceList.BrandModelPair(StringUtility.toUpperCaseFirstChar(manufacturer), model)
    }

    /**
     * A stored, current list calls onSuccess synchronously without onPreExecute.
     */
    @JvmStatic
    fun getOrDownload(context: Context, listener: ApiListener<DeviceList>) {
        val deviceList = AppPreferences.getDeviceList(context)
        val deviceInformation = DeviceInformation.collect(context)
        // Refetches when nothing is stored or when the stored app version is older than the running
        // one, so each upgrade triggers one refresh.
        if (deviceList == null || StringUtility.isVersionOlder(deviceList.appVersion, deviceInformation.applicationVersion)) {
            download(context, listener)
        } else {
            listener.onSuccess(deviceList)
        }
    }

    /**
     * Connections are stored only when some arrived, so a failed call keeps the previous ones. The
     * callback gets both values either way.
     */
    @JvmStatic
    fun downloadCloudConnections(
        context: Context,
        callback: (
        devices: List<CloudConnection>?,
        error: Throwable?
        ) -> Unit
    ) {
        CloudConnectionsTask(getRetrofit(context), context).getCloudConnections { devices, error ->
            devices?.let { AppPreferences.setCloudConnections(context, devices) }
            callback(devices, error)
        }
    }

    /**
     * When both regions are connected, the .com one wins because it is checked first.
     */
    fun getAvailableDexcomCloudSyncDeviceType(context: Context): SyncDeviceType? =
        when {
            getCloudConnection(context, SyncDeviceType.DEXCOM_CLOUD_COM) != null -> SyncDeviceType.DEXCOM_CLOUD_COM
            getCloudConnection(context, SyncDeviceType.DEXCOM_CLOUD_EU) != null -> SyncDeviceType.DEXCOM_CLOUD_EU
            else -> null
        }

    /**
     * Regions are checked in the listed order, and the first connected one is returned.
     */
    fun getAvailableOneTouchCloudSyncDeviceType(context: Context): SyncDeviceType? =
        when {
            getCloudConnection(context, SyncDeviceType.LIFESCAN_ONETOUCH_REVEAL_CLOUD_VIRGINIA) != null ->
                SyncDeviceType.LIFESCAN_ONETOUCH_REVEAL_CLOUD_VIRGINIA
            getCloudConnection(context, SyncDeviceType.LIFESCAN_ONETOUCH_REVEAL_CLOUD_FRANKFURT) != null ->
                SyncDeviceType.LIFESCAN_ONETOUCH_REVEAL_CLOUD_FRANKFURT
            getCloudConnection(context, SyncDeviceType.LIFESCAN_ONETOUCH_REVEAL_CLOUD_PARIS) != null ->
                SyncDeviceType.LIFESCAN_ONETOUCH_REVEAL_CLOUD_PARIS
            getCloudConnection(context, SyncDeviceType.LIFESCAN_ONETOUCH_REVEAL_CLOUD_STOCKHOLM) != null ->
                SyncDeviceType.LIFESCAN_ONETOUCH_REVEAL_CLOUD_STOCKHOLM
            else -> null
        }

    /**
     * Success is reported only after the cloud connection fetch ends, whatever its outcome. The
     * stamped appVersion is what getOrDownload compares against later.
     */
    @JvmStatic
    fun download(context: Context, listener: ApiListener<DeviceList>) {
        GetDeviceListTask(getRetrofit(context), context).execute(object : ApiListener<DeviceList>() {
            override fun onError(e: Throwable?) = listener.onError(e)

            override fun onPreExecute() = listener.onPreExecute()

            override fun onSuccess(deviceList: DeviceList) {
                deviceList.appVersion = DeviceInformation.collect(context).applicationVersion
                AppPreferences.setDeviceList(context, deviceList)
                downloadCloudConnections(context) { _, _ -> listener.onSuccess(deviceList) }
            }
        })
    }

    /**
     * Never returns null: a missing stored list becomes an empty DeviceList.
     */
    @JvmStatic
    fun getOrEmpty(context: Context): DeviceList {
        var deviceList = AppPreferences.getDeviceList(context)
        if (deviceList == null) {
            deviceList = DeviceList()
            deviceList.devices = arrayOf()
        }
        return deviceList
    }

    /**
     * Builds a new Retrofit on each call from the current stored URLs, user and cookies, so
     * changed settings apply to the next request.
     */
    private fun getRetrofit(context: Context): Retrofit {
        return RetrofitUtil.createRetrofit(context, DefaultUrlProvider, AppPreferences.getGKUser(context), DefaultCookieProvider)
    }
}
