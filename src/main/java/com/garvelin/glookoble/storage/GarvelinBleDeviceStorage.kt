/*
 * Stores the list of paired BLE devices as one Gson JSON string in private shared preferences. It
 * also rewrites entries saved in the pre-5.16 shape into the current shape. Every read parses the
 * stored string again. Every add or remove rewrites the whole list with a synchronous commit and
 * then refreshes the companion-level background-device list. The constructor fills that list, so
 * it exists only after an instance has been built.
 */
package com.garvelin.glookoble.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.glookoble.model.GarvelinBleDevicePre5_16
import com.garvelin.util.Logging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.ArrayList

class GarvelinBleDeviceStorage(val ctx: Context) {
    companion object {
        private const val PREF_NAME = "aBleLibStorage"
        const val FIELD_NAME = "pairedDeviceList"
        private val PRIVATE_MODE = Context.MODE_PRIVATE
        /**
         * Gson needs these full generic types to rebuild the right element class; a plain list
         * class would yield untyped maps instead.
         */
        private val LIST_TYPE: Type = object : TypeToken<ArrayList<GarvelinBleDevice>>() {}.type
        private val LIST_TYPE_PRE_5_16: Type = object : TypeToken<ArrayList<GarvelinBleDevicePre5_16>>() {}.type

        /**
         * Shared by all instances. Each constructor run and each add or remove overwrites it with
         * the backgroundSyncable subset of the stored list. Reading it before any instance exists
         * throws.
         */
        lateinit var pairedBackgroundDevices: List<GarvelinBleDevice>

        private fun getGetGson(): Gson = Gson()

        private fun bleDeviceListToString(deviceList: List<GarvelinBleDevice>, gson: Gson): String = gson.toJson(deviceList)

        fun getPersistentStorage(context: Context): SharedPreferences = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)

        fun migrateDevicesFrom5_15To5_16(context: Context) {
            val logger = Logging.getLoggerForThisClass()
            val pref = getPersistentStorage(context)
            val gson = getGetGson()

            try {
                logger.i("Starting BLE devices migration")
                // Gson gives null when nothing is stored. That null, or any parse or mapping
                // failure, ends in the catch below, and the stored string is left unchanged.
                val currentDeviceList: List<GarvelinBleDevicePre5_16> = gson.fromJson(pref.getString(FIELD_NAME, null), LIST_TYPE_PRE_5_16)

                val newDeviceList = currentDeviceList.map {
                    // The old single name becomes a one-element names list; the other fields copy
                    // across as they are.
                    GarvelinBleDevice(
                        names = listOf(it.name),
                        needsPairing = it.needsPairing,
                        pairingTimeout = it.pairingTimeout,
                        backgroundSyncable = it.backgroundSyncable,
                        blindSyncable = it.blindSyncable,
                        address = it.address,
                        bleScanFilters = it.bleScanFilters
                    )
                }
                // commit = true writes synchronously, so the new format is saved when the method
                // returns.
                pref.edit(commit = true) {
                    putString(FIELD_NAME, bleDeviceListToString(newDeviceList, gson))
                }
                logger.i("Done migrating BLE devices")
            } catch (e: Exception) {
                logger.e("Error migrating from old BLE device storage to new", e)
            }
        }
    }

    var sharedPreferences: SharedPreferences = getPersistentStorage(ctx)
    var gson: Gson = getGetGson()
    val logger: Logging = Logging.getLogger(GarvelinBleDeviceStorage::class.simpleName)

    private fun stringToBleDeviceList(deviceListString: String): List<GarvelinBleDevice> {
        return gson.fromJson(deviceListString, LIST_TYPE)
    }

    init {
        pairedBackgroundDevices = getPairedBackgroundDevices()
    }

    private fun updatePairedBackgroundDeviceList() {
        pairedBackgroundDevices = getPairedBackgroundDevices()
    }

    fun addGarvelinBleDevice(device: GarvelinBleDevice) {
        // The cast holds because both the Gson list type and the empty fallback are ArrayList. No
        // duplicate check is made, so adding the same device twice stores it twice.
        val pairedDevices = getPairedDeviceList() as ArrayList<GarvelinBleDevice>
        pairedDevices.add(device)
        logger.i("Saving device to storage : ${device}")
        sharedPreferences.edit(commit = true) {
            putString(FIELD_NAME, bleDeviceListToString(pairedDevices, gson))
        }
        updatePairedBackgroundDeviceList()

    }

    fun getPairedBackgroundDevices(): List<GarvelinBleDevice> {
        val allPairedDevices = getPairedDeviceList()
        return allPairedDevices.filter { it.backgroundSyncable }
    }

    /**
     * An address match wins: with a non-empty address, the first stored device with an equal
     * address is returned. Otherwise the first device whose names contain all query names is
     * returned. For example, stored [A, B] matches query [A], and a query with empty names matches
     * the first stored device. No match throws NoSuchElementException.
     */
    fun getPairedDevice(device: GarvelinBleDevice): GarvelinBleDevice {
        val allPairedDevices = getPairedDeviceList()
        if (device.address.isNotEmpty()) {
            val matchingDeviceWithAddress = allPairedDevices.filter { it.address == device.address }
            if (matchingDeviceWithAddress.isNotEmpty()) {
                return matchingDeviceWithAddress.first()
            }
        }
        val matchingDeviceWithNames = allPairedDevices.filter { it.names.containsAll(device.names) }
        if (matchingDeviceWithNames.isEmpty()) {
            throw NoSuchElementException()
        } else {
            return matchingDeviceWithNames.first()
        }

    }

    fun getPairedDeviceList(): List<GarvelinBleDevice> {
        // Each call returns a freshly parsed list. Null, meaning nothing has been saved yet,
        // yields an empty list.
        val deviceList = sharedPreferences.getString(FIELD_NAME, null)
        return if (deviceList != null) {
            stringToBleDeviceList(deviceList)
        } else {
            ArrayList()
        }
    }

    fun removeBleDevice(address: String) {
        val pairedDevices = getPairedDeviceList() as ArrayList<GarvelinBleDevice>
        // Only the first device with this address is removed. With no match, nothing is written.
        val pairedDevice = pairedDevices.find { it.address == address }
        pairedDevice?.let {
            pairedDevices.remove(it)
            logger.i("Removing device with address : ${pairedDevice.address}")
            sharedPreferences.edit(commit = true) {
                putString(FIELD_NAME, bleDeviceListToString(pairedDevices, gson))
            }
        }
        // The shared background list is refreshed even when nothing was removed.
        updatePairedBackgroundDeviceList()
    }
}
