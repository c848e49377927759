/*
 * Builds user-facing strings for insulin pen data: alarm titles and a combined insulin-and-device
 * label. When the Tempo smart button is involved, both methods look up its model through
 * DeviceListManager so that the text names that model. Other pens fall back to a fixed string
 * resource or to the device type's unique name.
 */
package com.garvelin.logbook.utility

import android.content.Context
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.i18n.title
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.SyncDeviceType

object InsulinPenHelper {

    fun getAlarmTitle(context: Context, type: GKInsulinPenAlarm.Type): String {
        return when (type) {
            // Only these two Lilly alarm types pass the smart button model into the title; every
            // other type uses the one-argument title.
            GKInsulinPenAlarm.Type.LILLY_INJECTED_UNITS_ERROR,
            GKInsulinPenAlarm.Type.LILLY_BASE_TIME_ERROR -> {
                val model = DeviceListManager.brandModelPairFrom(
                        SyncDeviceType.TEMPO_SMART_BUTTON,
                        context
                ).model
                type.title(context, model)
            }
            else -> type.title(context)
        }
    }

    fun getNameAndType(
        context: Context,
        insulinName: String,
        syncDeviceType: SyncDeviceType,
        deviceNameOverride: String? = null
    ) = when (syncDeviceType) {
        SyncDeviceType.TEMPO_SMART_BUTTON -> context.getString(
                R.string.name_and_type,
                insulinName,
                DeviceListManager.brandModelPairFrom(
                        SyncDeviceType.TEMPO_SMART_BUTTON,
                        context
                ).model
        )
        SyncDeviceType.NOVO_NORDISK_DIALOQ -> context.getString(
                R.string.name_and_type,
                insulinName,
                context.getString(R.string.dialoq_name)
        )
        else -> context.getString(
                R.string.name_and_type,
                insulinName,
                deviceNameOverride ?: syncDeviceType.uniqueName
        )
    }
}
