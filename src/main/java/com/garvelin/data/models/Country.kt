/*
 * Holds a country record parsed from JSON through Gson annotations, plus static rules keyed on
 * lowercase three-letter country codes. The instance property checks the record's own code against
 * the constant set. The companion functions take a code and decide unit defaults, feature
 * availability, GDPR status and which support email applies. All comparisons use exact string
 * equality, so a code in a different case falls to each function's non-matching branch.
 */
package com.garvelin.data.models

import android.content.Context
import com.garvelin.util.GKConfig
import com.google.gson.annotations.SerializedName

/**
 * The code and name are read from the JSON keys countryCode and country. The other properties
 * carry no SerializedName annotation.
 */
data class Country(
        @SerializedName(COUNTRY_CODE_JSON_FIELD)
        @JvmField var code: String,
        @SerializedName(COUNTRY_JSON_FIELD)
        @JvmField var name: String,
        @JvmField var subregions: List<Subregion>,
        @JvmField var urls: RegionUrls,
        @JvmField var unitOfMeasure: String?,
        var majorityAge: Int,
        @JvmField var weightUnit: String?
) {
    /**
     * Returns true only when code exactly equals one of the listed constants. For example, "usa"
     * passes and "USA" does not.
     */
    val isCountrySupported: Boolean get() {
        return code == USA_CODE
                || code == DEU_CODE
                || code == CAN_CODE
                || code == GRC_CODE
                || code == ESP_CODE
                || code == FRA_CODE
                || code == GBR_CODE
                || code == HRV_CODE
                || code == TUR_CODE
                || code == ITA_CODE
                || code == POL_CODE
                || code == SVK_CODE
                || code == FIN_CODE
                || code == NLD_CODE
                || code == DNK_CODE
                || code == CZE_CODE
                || code == NOR_CODE
                || code == SWE_CODE
                || code == IRL_CODE
                || code == ISL_CODE
                || code == ZAF_CODE
                || code == AUS_CODE
                || code == AUT_CODE
                || code == NZL_CODE
                || code == LUX_CODE
                || code == BEL_CODE
                || code == CHE_CODE
                || code == PRT_CODE
                || code == ARE_CODE
    }

    data class Subregion(@JvmField var code: String, @JvmField var name: String)

    companion object {
        const val USA_CODE = "usa"
        const val DEU_CODE = "deu"
        const val CAN_CODE = "can"
        const val GRC_CODE = "grc"
        const val ESP_CODE = "esp"
        const val FRA_CODE = "fra"
        const val GBR_CODE = "gbr"
        const val HRV_CODE = "hrv"
        const val TUR_CODE = "tur"
        const val ITA_CODE = "ita"
        const val POL_CODE = "pol"
        const val SVK_CODE = "svk"
        const val FIN_CODE = "fin"
        const val NLD_CODE = "nld"
        const val DNK_CODE = "dnk"
        const val CZE_CODE = "cze"
        const val NOR_CODE = "nor"
        const val SWE_CODE = "swe"
        const val IRL_CODE = "irl"
        const val ISL_CODE = "isl"
        const val ZAF_CODE = "zaf"
        const val AUS_CODE = "aus"
        const val AUT_CODE = "aut"
        const val NZL_CODE = "nzl"
        const val LUX_CODE = "lux"
        const val BEL_CODE = "bel"
        const val CHE_CODE = "che"
        const val PRT_CODE = "prt"
        const val ARE_CODE = "are"

        private const val COUNTRY_CODE_JSON_FIELD = "countryCode"
        private const val COUNTRY_JSON_FIELD = "country"
        private const val CRO_SUPPORT="studyhelp@company.example"
        private const val NA_SUPPORT="support@company.example";
        private const val EU_SUPPORT="help@company.example";

        /**
         * Canada gets MMOL. Every other code, including null, gets NOT_SET.
         */
        @JvmStatic
        fun defaultBloodGlucoseUnits(code: String?): BloodGlucoseUnits {
            return if (CAN_CODE == code) BloodGlucoseUnits.MMOL else BloodGlucoseUnits.NOT_SET
        }

        /**
         * Returns false only for Canada. Null and every other code return true.
         */
        fun supportsChangingBloodGlucoseUnits(code: String?): Boolean {
            return CAN_CODE != code
        }

        /**
         * Medication search and trends are both limited to the USA code, and null returns false.
         */
        fun countrySupportsMedicationSearch(code: String?): Boolean {
            return USA_CODE == code
        }

        /**
         * Every code except Canada counts as GDPR, including null and the USA code.
         */
        fun isGdprCountry(countryCode: String?): Boolean {
            return CAN_CODE != countryCode
        }

        @JvmStatic
        fun countrySupportsTrends(code: String?): Boolean {
            return USA_CODE == code
        }

        /**
         * When GKConfig.isCro is true, the country is ignored and the CRO address is returned.
         * Otherwise the result comes from getSupportEmail.
         */
        @JvmStatic
        fun getAppBasedSupportEmail(context: Context, code: String):String {
            return if (GKConfig.isCro(context)) {
                CRO_SUPPORT
            } else {
                getSupportEmail(code)
            }
        }

        @JvmStatic
        fun getSupportEmail(code: String): String {
            // The usa, tur and can codes map to the NA address. Any other code, including unknown
            // ones, gets the EU address.
            return when (code) {
                USA_CODE, TUR_CODE, CAN_CODE -> NA_SUPPORT
                else -> EU_SUPPORT
            }
        }
    }
}
