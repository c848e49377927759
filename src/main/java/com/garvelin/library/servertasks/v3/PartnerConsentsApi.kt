/*
 * Callback-based contract for reading, updating and creating partner consents.
 */
package com.garvelin.library.servertasks.v3

import com.garvelin.data.models.PartnerConsent

interface PartnerConsentsApi {
    fun getConsents(callback: (List<PartnerConsent>?, Throwable?) -> Unit)
    /**
     * Callers may omit the callback, in which case the result is ignored.
     */
    fun updateConsent(consent: PartnerConsent, callback: (List<PartnerConsent>?, Throwable?) -> Unit = { _, _ -> })
    fun createConsent(consent: PartnerConsent, callback: (List<PartnerConsent>?, Throwable?) -> Unit)
}
