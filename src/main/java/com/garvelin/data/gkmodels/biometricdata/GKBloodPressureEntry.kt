/*
 * Read-only contract for blood pressure readings: both pressures, source and a corruption check.
 */
package com.garvelin.data.gkmodels.biometricdata

import com.garvelin.data.gkmodels.GKEntry

interface GKBloodPressureEntry : GKEntry {
    fun getSystolic(): Int
    fun getDiastolic(): Int
    fun hasCorruptData(): Boolean
    fun getSource(): String?
}
