package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.InternalFensalorEvent

/**
 * Every other device type is ignored by this handler.
 */
internal fun BluetoothDeviceHandler.handleStopDevice(event: InternalFensalorEvent.StopDeviceEvent) {
    // When the USB variant is stopped, its BLE counterpart is stopped as well.
    if (event.updatedFensalorDeviceType == FensalorDeviceType.FENSALOR_DEVICE_ASCENSIA_CONTOUR_NEXT_ONE_USB) {
        FensalorLogger.d("Clear and stop device: FENSALOR_DEVICE_ASCENSIA_CONTOUR_NEXT_ONE_BLE")
        // The stopped device's guid is reused with the BLE type's specification.
        clearAndStopDevice(
            event.guid,
            FensalorDeviceType.FENSALOR_DEVICE_ASCENSIA_CONTOUR_NEXT_ONE_BLE.specification
        )
    }
}
