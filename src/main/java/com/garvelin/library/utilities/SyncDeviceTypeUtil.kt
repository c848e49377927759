/*
 * Nullable device-type check that is true only for SANOFI_SOLOSMART.
 */
package com.garvelin.library.utilities

import com.garvelin.syncdevicetypes.SyncDeviceType

fun SyncDeviceType?.showUnknownMedicationName(): Boolean =
    this == SyncDeviceType.SANOFI_SOLOSMART
