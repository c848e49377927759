/*
 * Builds progress and error events through top-level functions, which Java callers reach as static
 * methods of FensalorDeviceEventKt because of this file-level JvmName.
 */
@file:JvmName("FensalorDeviceEventKt")

package com.fensalor.event

import com.fensalor.device.FensalorDeviceConfig

fun fensalorDeviceProgressUpdateEventOf(config: FensalorDeviceConfig, percent: Int): FensalorDeviceEvent.ProgressUpdate = FensalorDeviceEvent.ProgressUpdate(
    config = config,
    percent = percent,
)

/**
 * A bare DeviceErrorCode is wrapped in FensalorError.EngineError before it becomes the event's
 * error.
 */
fun fensalorDeviceErrorOf(config: FensalorDeviceConfig, deviceErrorCode: DeviceErrorCode): FensalorDeviceEvent.Error = FensalorDeviceEvent.Error(
    config = config,
    error = FensalorError.EngineError(
        errorCode = deviceErrorCode,
    ),
)

/**
 * This overload passes an existing DeviceError through without wrapping, and the argument's static
 * type selects which overload runs.
 */
fun fensalorDeviceErrorOf(config: FensalorDeviceConfig, deviceError: FensalorError.DeviceError): FensalorDeviceEvent.Error = FensalorDeviceEvent.Error(
    config = config,
    error = deviceError,
)
