package com.garvelin.logbook.repository

import com.garvelin.data.models.CompatiblePenDevice
import com.garvelin.data.models.CompatiblePenList
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.compose.GarvelinImageResource
import com.garvelin.library.ui.compose.gkImageOf
import com.garvelin.library.ui.compose.toGkText
import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.SyncDeviceType

// Maps a pen id to its drawable, falling back to a generic pen image.
private fun String.imageFromPenId(): GarvelinImageResource.Drawable {
    // Ids must match exactly and are case-sensitive; any unlisted or differently cased id gets the
    // generic pen image.
    val drawableRes = when (this) {
        "lantus_solostar" -> R.drawable.lantus_solostar
        "lispro_solostar" -> R.drawable.lispro_solostar
        "toujeo_doublestar" -> R.drawable.toujeo_doublestar
        "toujeo_solostar" -> R.drawable.toujeo_solostar
        "suliqua_solostar" -> R.drawable.suliqua_solostar
        "apidra_solostar" -> R.drawable.apidra_solostar
        "aspart_solostar" -> R.drawable.aspart_solostar
        "trurapi_solostar" -> R.drawable.trurapi_solostar
        "admelog_solostar" -> R.drawable.admelog_solostar
        else -> R.drawable.generic_insulin_pen
    }
    return gkImageOf(drawableRes)
}

fun CompatiblePenList.sortAndMapCompatibleDevices(
    syncDeviceType: SyncDeviceType
): List<SelectableCompatiblePen> {
    // Only devices whose reference ids include this sync type's enum name are kept. Lowercasing
    // makes the sort case-insensitive, so "apidra" sorts before "Lantus".
    val compatibleInsulins = compatibleDevices
        .filter { it.referenceDeviceIds.contains(syncDeviceType.name) }
        .sortedBy { it.fullName.lowercase() }
    return compatibleInsulins.toSelectableInsulin()
}

/**
 * Keeps the input order. The id is used both as the pen's key and as its image lookup.
 */
fun List<CompatiblePenDevice>.toSelectableInsulin(): List<SelectableCompatiblePen> =
    map { device ->
        SelectableCompatiblePen(
            device.id,
            device.fullName.toGkText(),
            device.id.imageFromPenId(),
            device.unitsPerIncrement
        )
    }
