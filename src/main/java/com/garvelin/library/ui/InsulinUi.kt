/*
 * Immutable bundle of an insulin record, its sync device type, the pens to choose from, and the
 * originally selected pen, which is nullable.
 */
package com.garvelin.library.ui

import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.syncdevicetypes.SyncDeviceType

data class InsulinUi(
    val gkInsulin: GKInsulin,
    val syncDeviceType: SyncDeviceType,
    val selectableCompatiblePens: List<SelectableCompatiblePen>,
    val originalSelectedPen: SelectableCompatiblePen?,
)
