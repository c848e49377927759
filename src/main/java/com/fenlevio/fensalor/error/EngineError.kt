/*
 * Holds a BaseError together with an integer error code as a Serializable value, with equality,
 * hashing and text all built from both fields.
 */
package com.fenlevio.fensalor.error

import java.io.Serializable

class EngineError(val baseError: BaseError, val errorCode: Int = GM_ERROR_DEFAULT_VALUE) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EngineError) return false

        if (baseError != other.baseError) return false
        if (errorCode != other.errorCode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = baseError.hashCode()
        result = 31 * result + errorCode.hashCode()
        return result
    }

    override fun toString() = "EngineError(baseError=$baseError, errorCode=$errorCode)"

    companion object {
        /**
         * Used when no code is given, so EngineError(x) equals EngineError(x, 0).
         */
        private const val GM_ERROR_DEFAULT_VALUE = 0
    }
}
