/*
 * Represents failures as a sealed type where each case exposes a BaseError; engine failures carry
 * a DeviceErrorCode, while device failures carry a raw integer code.
 */
package com.fensalor.event

import com.fenlevio.fensalor.error.BaseError

sealed interface FensalorError {
    val baseError: BaseError
    /**
     * baseError defaults to FENSALOR_FAILED; DeviceError must supply its own.
     */
    data class EngineError(
        override val baseError: BaseError = BaseError.FENSALOR_FAILED,
        val errorCode: DeviceErrorCode
    ) : FensalorError
    data class DeviceError(
        override val baseError: BaseError,
        val errorCode: Int,
    ) : FensalorError
}
