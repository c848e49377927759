/*
 * Turns a scanned or typed barcode into a food lookup and reports the outcome through a three-way
 * listener. handleUpc first rejects codes whose length fits none of the supported formats, then
 * runs a server search by UPC and hands the first returned food to the listener, logging a "found"
 * analytics event on the way. wasCameraUsed is read only when that event is built, to tag it as
 * camera or manual entry. isBarcodeSupported checks a decoded barcode's format against the same
 * four formats.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.models.food.DetailedFoodResult
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.servertasks.SearchFoodItemTask
import com.garvelin.networking.ApiListener
import com.google.zxing.BarcodeFormat
import com.segment.analytics.Properties

class BarcodeScannerActivityViewModel(val context: Context) : ViewModel() {

    companion object {
        val SUPPORTED_BARCODE_FORMATS = arrayOf(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13)

        @Suppress("MagicNumber")
        private const val UPC_A_LENGTH = 12
        @Suppress("MagicNumber")
        private const val UPC_E_EAN_8_LENGTH = 8
        @Suppress("MagicNumber")
        private const val EAN_13_LENGTH = 13
    }

    interface SearchUpcListener {
        fun onSuccess(food: GKFood)
        fun onError()
        fun onUnsupportedCode()
    }

    var wasCameraUsed: Boolean = false

    /**
     * Only the length is checked, not the characters or check digit: a 12-character string passes
     * as UPC-A, while a 10-character one fails. UPC-E and EAN-8 share the length of 8.
     */
    private fun isValidUpc(upc: String): Boolean {
        return (upc.length == UPC_A_LENGTH) || (upc.length == UPC_E_EAN_8_LENGTH) || (upc.length == EAN_13_LENGTH)
    }

    fun handleUpc(upcCode: String, upcListener: SearchUpcListener, intent: Intent) {
        if (!isValidUpc(upcCode)) {
            upcListener.onUnsupportedCode()
            return
        }

        // Only the first food of the result is used. A null result or an empty list goes to
        // onError, not onUnsupportedCode, and no event is logged on either error path.
        SearchFoodItemTask.ByUpc(context, upcCode).execute(object : ApiListener<DetailedFoodResult?>() {
            override fun onSuccess(result: DetailedFoodResult?) {
                val foods = result?.foods

                if (foods != null && foods.isNotEmpty()) {
                    val food = GKFood(foods[0])
                    logScannerResultEvent("found", intent)
                    upcListener.onSuccess(food)
                } else {
                    upcListener.onError()
                }
            }

            override fun onError(t: Throwable?) {
                upcListener.onError()
            }

            override fun onPreExecute() {}
        })

    }

    fun isBarcodeSupported(resultFormat: BarcodeFormat): Boolean {
        SUPPORTED_BARCODE_FORMATS.forEach {
            if (it == resultFormat) {
                return true
            }
        }
        return false
    }

    /**
     * Both timestamps are copied from the intent as strings, so a missing extra puts null under
     * that property key.
     */
    fun logScannerResultEvent(result: String, intent: Intent) {
        val properties = Properties()
        properties.put(
            EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP.toString(),
            intent.getStringExtra("ae_radial_menu_timestamp")
        )
        properties.put(
            EventLoggingConstants.EventProperty.BARCODE_SCANNER_START_TIMESTAMP.toString(),
            intent.getStringExtra("barcode_scanner_start_timestamp")
        )
        properties.put(EventLoggingConstants.EventProperty.RESULT.toString(), result)
        // The entry type reflects wasCameraUsed at the moment the search succeeds, so the flag has
        // to be set before then.
        if (wasCameraUsed) {
            properties.put(EventLoggingConstants.EventProperty.ENTRY_TYPE.toString(), "camera")
        } else {
            properties.put(EventLoggingConstants.EventProperty.ENTRY_TYPE.toString(), "manual")
        }
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ADD_EVENT_GOT_SCANNER_RESULT, properties)
    }

}
