/*
 * Converts a device configuration into its storage entity and back, copying each field by named
 * argument. Because the arguments are named, constructor order doesn't matter, but a field added
 * to either class has to be listed here to be carried across.
 */
package com.fensalor.extensions

import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.storage.InternalDeviceEntity

internal fun FensalorDeviceConfig.toEntity() = InternalDeviceEntity(
    guid = guid,
    fensalorDeviceType = fensalorDeviceType,
    connectionState = connectionState,
    deviceStatus = deviceStatus,
    useBackground = useBackground,
    lastReadRecord = lastReadRecord,
    insulinPen = insulinPen,
    medication = medication,
    isBusy = isBusy
)

internal fun InternalDeviceEntity.toInternal() = FensalorDeviceConfig(
    guid = guid,
    fensalorDeviceType = fensalorDeviceType,
    connectionState = connectionState,
    deviceStatus = deviceStatus,
    useBackground = useBackground,
    lastReadRecord = lastReadRecord,
    insulinPen = insulinPen,
    isBusy = isBusy
)
