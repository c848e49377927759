/*
 * Holds the pre-signup form state (name, phone, country code, birth date, SMS consent) across
 * screens and packs it into a Bundle for the next step. fetchCountries loads the country list once
 * and writes the matching country's server URLs into AppPreferences, so countryCode should be set
 * before the result arrives. The getters derive UI decisions from the stored fields: whether the
 * SMS box is enabled, whether to show the SMS modal, and whether signup consents are needed.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.os.Bundle
import android.text.Spanned
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModel
import app.preferences.AppPreferences
import com.garvelin.data.models.Country
import com.garvelin.library.servertasks.GKGetCountriesTask
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.PhoneEditText
import com.garvelin.logbook.utility.AssetsProvider
import com.garvelin.logbook.utility.AssetsUtil
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.networking.ApiListener
import com.garvelin.util.Logging
import org.koin.core.component.inject
import java.util.Date
import java.util.Locale

open class PreSignupActivityViewModel :
    ViewModel(),
    AssetsProvider {
    private val logger: Logging = Logging.getLoggerForThisClass()

    private val getCountriesTask: GKGetCountriesTask by inject()
    override val assetsUtil: AssetsUtil by inject()

    var countryCode: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var phoneNumber: String = ""
    var selectedDate: Date? = null
    var smsChecked: Boolean = false
    var phoneNumberValid: Boolean = false
    var fragmentDestroyed: Boolean = false
    var countries: List<Country> = emptyList()

    // Points the stored server URLs at the United States entry of the list.
    private fun setDebugUrls(
        context: Context,
        countries: List<Country>,
    ) {
        if (countries.isNotEmpty()) {
            for (country in countries) {
                // The name is compared with the localized resource string, so the match depends on
                // the device language; if several entries match, the last one's URLs remain
                // stored.
                if (country.name == context.getString(R.string.united_states_of_america)) {
                    AppPreferences.setApiBaseUrl(context, country.urls.apiBase)
                    AppPreferences.setWebAppUrl(context, country.urls.webApp)
                    AppPreferences.setOmnipodMiddlewareUrl(context, country.urls.omnipodMiddleware)
                    AppPreferences.setAnalyzerUrl(context, country.urls.analyzer)
                }
            }
        }
    }

    fun fetchCountries(context: Context) {
        // The guard keeps a loaded list from being fetched again. After an error the list stays
        // empty, so a later call retries.
        if (countries.isEmpty()) {
            getCountriesTask.execute(
                object : ApiListener<List<Country>>() {
                    override fun onSuccess(countriesResult: List<Country>) {
                        countries = countriesResult
                        // The lookup uses countryCode as it is when the response arrives, not when
                        // the request started. If no entry matches, the stored URLs are left
                        // unchanged.
                        val country = countries.find { it.code == countryCode }
                        country?.let {
                            AppPreferences.setApiBaseUrl(context, it.urls.apiBase)
                            AppPreferences.setWebAppUrl(context, it.urls.webApp)
                            AppPreferences.setOmnipodMiddlewareUrl(context, it.urls.omnipodMiddleware)
                            AppPreferences.setAnalyzerUrl(context, it.urls.analyzer)
                        }
                    }

                    override fun onError(throwable: Throwable?) {
                        logger.e(throwable?.message)
                    }

                    override fun onPreExecute() {}
                },
            )
        }
    }

    /**
     * The base version returns an empty string, so a subclass must override it to get real
     * agreement text.
     */
    open fun getAgreeText(
        smsCheckBoxText: String,
        smsMessages: String,
    ): String = ""

    protected fun getAgreeTextGarvelin(
        smsCheckBoxText: String,
        smsMessages: String,
    ): String =
        if (Locale.getDefault() == Locale.GERMANY) {
            // Precondition: smsMessages must occur in smsCheckBoxText, because indexOf returns -1
            // otherwise and substring(0, -1) throws. For example, "Ich stimme zu. SMS" with "SMS"
            // gives "Ich stimme zu. ".
            val endIndex = smsCheckBoxText.indexOf(smsMessages)
            smsCheckBoxText.substring(0, endIndex)
        } else {
            // Outside the German locale, every occurrence is removed and any text after it is
            // kept, so "Agree. SMS info." with "SMS" gives "Agree.  info.".
            smsCheckBoxText.replace(smsMessages, "")
        }

    /**
     * This value is written as countryOfResidence in the bundle. A subclass may override it to
     * report something other than countryCode.
     */
    protected open val country: String
        get() = countryCode

    fun isSmsCheckBoxEnabled(editText: PhoneEditText): Boolean =
        (editText.isPhoneNumberValid() && editText.text?.length != 0)

    fun needsSignupConsents(context: Context): Boolean = IcpaUtility.isMinor(context, selectedDate)

    val showSmsModal: Boolean
        get() = smsChecked && !fragmentDestroyed

    fun getGuardianNoteText(context: Context): Spanned =
        HtmlCompat.fromHtml(context.getString(R.string.guardian_signup_note), HtmlCompat.FROM_HTML_MODE_LEGACY)

    fun getPreSignupBundle(): Bundle =
        Bundle().apply {
            putString("firstName", firstName)
            putString("lastName", lastName)
            putString("phone", phoneNumber)
            putBoolean("receiveSms", smsChecked)
            putBoolean("phoneNumberValid", phoneNumberValid)
            putString("countryOfResidence", country)
            selectedDate?.let {
                // The birth date is stored as epoch milliseconds. The key is absent when no date
                // was picked, so readers must handle a missing value.
                this.putLong("dateOfBirth", (it.time))
            }
        }
}
