/*
 * Holds the parcelable list of extractors for a scan, and works out from it which port types are
 * needed and which extractors go to the native engine.
 */
package com.fenlevio.fensalor

import android.os.Parcelable
import com.fenlevio.fensalor.extractor.Extractor
import com.fenlevio.fensalor.extractor.ExtractorType
import kotlinx.parcelize.Parcelize

@Parcelize
data class ScanConfig(
    private val extractors: List<Extractor>
) : Parcelable {
    /**
     * Filtered again on every access.
     */
    val btExtractors
        get() = extractors.filter { it.type == ExtractorType.BT }

    fun hasBtExtractor(): Boolean {
        return extractors.any { it.type == ExtractorType.BT }
    }

    fun hasNfcExtractor(): Boolean {
        return extractors.any { it.type == ExtractorType.NFC }
    }

    val syncableExtractors
        get() = extractors.filter { it.isNative }
}
