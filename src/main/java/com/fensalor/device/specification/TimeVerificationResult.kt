/*
 * Either no time check, or a check that carries an rtc value as a Long.
 */
package com.fensalor.device.specification

sealed interface TimeVerificationResult {
    object NoTimeVerification : TimeVerificationResult
    data class TimeVerificationNeeded(val rtc: Long) : TimeVerificationResult
}
