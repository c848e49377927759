package com.garvelin.library.utilities

import com.garvelin.syncdevicetypes.SyncDeviceType

/**
 * Hardware variant of a meter sold under one name, told apart by the serial number prefix
 * (SelectedDeviceTypeUtil); NONE when the variant is not known.
 */
enum class SelectedDeviceType(val syncDeviceType: SyncDeviceType?) {
    NONE(null),
    F051(SyncDeviceType.RELION_PREMIER_BLU),
    F057(SyncDeviceType.GLUCOCARD_SHINE_CONNEX),
    F087(SyncDeviceType.GLUCOCARD_SHINE_CONNEX),
    F088(SyncDeviceType.RELION_PREMIER_BLU),
}
