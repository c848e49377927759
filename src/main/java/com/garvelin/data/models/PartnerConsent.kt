/*
 * Holds one partner consent with a Date timestamp, and converts it to and from PartnerConsentGson,
 * which carries the same fields but with updatedAt as an ISO 8601 GMT string.
 * PartnerConsentGson(consent) formats the date through DateUtil; toPartnerConsent() goes back
 * through the secondary constructor, which parses it.
 */
package com.garvelin.data.models

import com.garvelin.util.DateUtil
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * A partner's consent for a user: which partner it belongs to, the choice made and when it was last updated.
 */
data class PartnerConsent(val partner: String,
                          val cdnLocation: String,
                          val version: String?,
                          val choice: Choice?,
                          val updatedAt: Date? = null) : Serializable {
    /**
     * Gson reads and writes these as their lowercase snake_case names, so "disagree_delete" maps
     * to DISAGREE_DELETE.
     */
    enum class Choice {
        @SerializedName("agree") AGREE,
        @SerializedName("disagree") DISAGREE,
        @SerializedName("pending") PENDING,
        @SerializedName("disagree_delete") DISAGREE_DELETE,
        @SerializedName("pending_parental") PENDING_PARENTAL
    }

    /**
     * Because this is an inner class, each instance needs an existing PartnerConsent as its
     * receiver.
     */
    inner class PartnerConsentGson(val partner: String,
                                   val cdnLocation: String,
                                   val version: String?,
                                   val choice: Choice?,
                                   val updatedAt: String?) {
        constructor(partnerConsent: PartnerConsent) : this(
                partnerConsent.partner,
                partnerConsent.cdnLocation,
                partnerConsent.version,
                partnerConsent.choice,
                DateUtil.formatDateAsISO8601GmtNoMsString(partnerConsent.updatedAt)) {
        }

        fun toPartnerConsent(): PartnerConsent {
            return PartnerConsent(this)
        }
    }

    /**
     * Copies the fields across unchanged, apart from updatedAt, which DateUtil parses from its
     * string form back into a Date.
     */
    constructor(wrapper: PartnerConsentGson) : this(
            partner = wrapper.partner,
            cdnLocation = wrapper.cdnLocation,
            version = wrapper.version,
            choice = wrapper.choice,
            updatedAt = DateUtil.parseDateFromISO8601GmtString(wrapper.updatedAt)) {
    }

}
