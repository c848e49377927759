package com.garvelin.util.exception

/**
 * Why a meter's data could not be used; carried by MeterParserException.
 */
enum class SyncDeviceError {
    NONE, BAD_STATE, CHECKSUM, PARSE, TIMEOUT, INCOMPATIBLE_DEVICE, INCOMPATIBLE_UNITS, INCOMPATIBLE_VERIO_IQ_MMOLL
}
