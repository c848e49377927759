/*
 * Builds the short text labels that home cards show for the sources that synced data, and decides
 * whether an empty-data card stays hidden. The device-type labels and the device labels both
 * dedupe their input first. They then collapse to a one-item, two-item, or first-plus-count form
 * using the same more_source string. The dismissal check reads emptiness flags on
 * RedesignHomeDataSource and clears a stored dismissal in AppPreferences once data returns, so it
 * changes state as well as answering.
 */
package com.garvelin.logbook.utility

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.models.device.DeviceList
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.RedesignHomeDataSource
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.views.EmptyHealthDataView
import java.util.ArrayList
import java.util.HashSet

object RedesignHomeCardUtil {

    /**
     * NO_METER has no device name, so it gets the localized manual entry label; every other type
     * shows its uniqueName.
     */
    private fun getSyncDeviceTypeTitle(context: Context, syncDeviceType: SyncDeviceType): String {
        return if (syncDeviceType === SyncDeviceType.NO_METER) {
            context.getString(R.string.manual_entry)
        } else syncDeviceType.uniqueName
    }

    fun getSyncDeviceTitle(context: Context, gkSyncDevice: GKSyncDevice): String {
        // Falls back to the device's own brand and model, with null treated as empty, when
        // referenceDeviceId is null or the lookup yields null.
        val deviceRefListName: DeviceList.BrandModelPair =
            gkSyncDevice.referenceDeviceId?.let { DeviceListManager.getDeviceRefListName(context, it) } ?:
                DeviceList.BrandModelPair(gkSyncDevice.brand ?: "", gkSyncDevice.model ?: "")

        // The brand is prefixed only when it is non-empty and differs from the model. Brand "A"
        // with model "B" gives "A B"; brand "B" with model "B", or an empty brand, gives "B".
        return if (deviceRefListName.brand.isNotEmpty() && deviceRefListName.brand != deviceRefListName.model) {
            String.format("%s %s", deviceRefListName.brand, deviceRefListName.model)
        } else {
            deviceRefListName.model
        }
    }

    fun getSyncedDevicesStringFromSyncDeviceTypes(
        context: Context,
        syncDeviceTypes: List<SyncDeviceType>
    ): String? {
        // Shadows the parameter with a deduplicated copy that keeps first-seen order, so the size
        // checks below count distinct types.
        val syncDeviceTypes = syncDeviceTypes.distinct()
        // Example: [A, B, A, C] becomes [A, B, C], size 3, giving A's title, a newline, then
        // more_source filled with "2".
        return when (syncDeviceTypes.size) {
            0 -> null
            1 -> {
                getSyncDeviceTypeTitle(
                    context,
                    syncDeviceTypes.first()
                )
            }
            // Two types are joined with a comma and a newline, while the device version below
            // joins two devices with a newline only.
            2 -> getSyncDeviceTypeTitle(
                context,
                syncDeviceTypes.first()
            ) + ",\n" + getSyncDeviceTypeTitle(context, syncDeviceTypes[1])
            else -> {
                String.format(
                    "%s\n%s",
                    getSyncDeviceTypeTitle(
                        context,
                        syncDeviceTypes.first()
                    ),
                    context.getString(R.string.more_source, (syncDeviceTypes.size - 1).toString())
                )
            }
        }
    }

    fun getSyncedDevicesStringFromSyncDevices(
        context: Context,
        devices: List<GKSyncDevice>?
    ): String? {
        return devices?.let {
            // Dedupes by referenceDeviceId and keeps the first device for each id; all devices
            // with a null id share one slot, so only the first of them survives.
            val uniqueSyncDevices: MutableSet<String?> = HashSet()
            val deviceList: MutableList<GKSyncDevice> = ArrayList()
            for (syncDevice in it) {
                if (uniqueSyncDevices.add(syncDevice.referenceDeviceId)) {
                    deviceList.add(syncDevice)
                }
            }

            // This return leaves the whole function, not just the let block; an empty list gives
            // null here, and a null list gives null through the safe call.
            if (deviceList.size == 0) {
                return null
            }

            when (deviceList.size) {
                1 -> getSyncDeviceTitle(
                    context,
                    deviceList.first()
                )
                2 -> deviceList.joinToString(
                    "\n"
                ) { syncDevice -> getSyncDeviceTitle(context, syncDevice) }
                else -> {
                    // Three or more unique devices show the first device's title plus a count of
                    // the rest; four devices give the title and more_source with "3".
                    String.format(
                        "%s\n%s",
                        getSyncDeviceTitle(
                            context,
                            deviceList.first()
                        ),
                        context.getString(
                            R.string.more_source,
                            (deviceList.size - 1).toString()
                        )
                    )
                }
            }
        }
    }

    fun isEmptyCardDismissed(
        context: Context,
        dataSource: RedesignHomeDataSource,
        dismissedStats: Set<String>,
        dataType: EmptyHealthDataView.Type
    ): Boolean {
        // The when has no else branch, so every Type must be listed here; CGM and GLUCOSE both
        // read isBgDataPresent.
        val statsEmpty = when(dataType) {
            EmptyHealthDataView.Type.CGM -> !dataSource.isBgDataPresent
            EmptyHealthDataView.Type.GLUCOSE -> !dataSource.isBgDataPresent
            EmptyHealthDataView.Type.PUMP_INSULIN -> dataSource.isPumpInsulinStatsEmpty
            EmptyHealthDataView.Type.PEN_INSULIN -> dataSource.isPenInsulinStatsEmpty
            EmptyHealthDataView.Type.MANUAL_INSULIN -> dataSource.isManualInsulinStatsEmpty
            EmptyHealthDataView.Type.EXERCISE -> dataSource.isExerciseStatsEmpty
            EmptyHealthDataView.Type.FOOD -> dataSource.isFoodStatsEmpty
            EmptyHealthDataView.Type.WEIGHT -> dataSource.isWeightStatsEmpty
            EmptyHealthDataView.Type.BLOOD_PRESSURE -> dataSource.isBloodPressureStatsEmpty
        }

        // A card counts as dismissed only while its stats are still empty and its type name is in
        // dismissedStats.
        val dismissed = statsEmpty && dismissedStats.contains(dataType.toString())
        //Re-show card incase the stats now have data
        if (!statsEmpty && dismissedStats.contains(dataType.toString())) {
            // Clears the stored dismissal, so a later empty state shows the card again. The
            // dismissedStats set passed in is left unchanged, and this call returns false.
            AppPreferences.removeDismissedStatCard(context, dataType.toString())
        }
        return dismissed
    }

    //use adhoc conditions to determine if stat card should be visible
    fun isEmptyCardVisible(
        dataSource: RedesignHomeDataSource,
        dataType: EmptyHealthDataView.Type
    ): Boolean {
        // Only CGM and GLUCOSE can yield true, from hasCgmData and hasBgData; every other type
        // returns false.
        val cardVisible = when(dataType) {
            EmptyHealthDataView.Type.CGM -> dataSource.hasCgmData
            EmptyHealthDataView.Type.GLUCOSE -> dataSource.hasBgData
            else -> false
        }
        return cardVisible
    }
}
