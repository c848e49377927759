/*
 * Builds a user enrollment model from a BaseUserModel.Builder. It adds the date of birth as an ISO
 * 8601 GMT string, the provider code, the mobile phone and a language taken from the default
 * locale. The remaining getters and setters read and write properties held by BaseUserModel.
 */
package com.garvelin.library.models

import com.garvelin.data.gkmodels.GKAddress
import com.garvelin.i18n.LocaleUtility
import com.garvelin.util.DateUtil
import java.util.Locale

class EnrollUserModel(builder: BaseUserModel.Builder) : BaseUserModel(builder) {
    /**
     * An empty string is stored when the formatter returns null.
     */
    val dateOfBirth: String = DateUtil.formatDateAsISO8601GmtString(builder.mDateOfBirth) ?: ""
    val code: String = builder.mProviderCode
    val mobilePhone: String = builder.mMobilePhone

    /**
     * Read from the default locale once, at construction, so later locale changes do not alter it.
     */
    private val language = getLanguage()

    // Full language tag for the listed locales, bare language code otherwise
    private fun getLanguage(): String =
        Locale.getDefault().let { locale ->
            locale.takeIf {
                // For example, Canadian French yields "fr-CA", while Germany's German locale,
                // which is not listed, yields just "de".
                locale == Locale.CANADA_FRENCH || locale in listOf(
                    LocaleUtility.SPANISH_ENGLISH_LOCALE,
                    LocaleUtility.NORWEGIAN_LOCALE,
                    LocaleUtility.ENGLISH_US_LOCALE,
                    LocaleUtility.ENGLISH_GBR_LOCALE,
                    LocaleUtility.PORTUGUESE_LOCALE
                )
            }?.toLanguageTag()
                ?: locale.language
        }

    /**
     * Each getter returns the inherited property as it stands.
     */
    fun getAddress(): GKAddress = address

    fun getConsents(): List<String> = consents

    fun getCountryOfResidence(): String = countryOfResidence

    fun getEmail(): String = email

    fun getFirstName(): String = firstName

    fun getGuardianEmail(): String = guardianEmail

    fun getLastName(): String = lastName

    fun getMrn(): String = mrn

    fun getPassword(): String = password

    fun getTod(): String = tod

    /**
     * Each setter replaces the inherited property on this instance in place, with no validation.
     */
    fun setAddress(address: GKAddress) {
        this.address = address
    }

    fun setConsents(consents: List<String>) {
        this.consents = consents
    }

    fun setCountryOfResidence(countryOfResidence: String) {
        this.countryOfResidence = countryOfResidence
    }

    fun setEmail(email: String) {
        this.email = email
    }

    fun setFirstName(firstName: String) {
        this.firstName = firstName
    }

    fun setGuardianEmail(guardianEmail: String) {
        this.guardianEmail = guardianEmail
    }

    fun setLastName(lastName: String) {
        this.lastName = lastName
    }

    fun setMrn(mrn: String) {
        this.mrn = mrn
    }

    fun setPassword(password: String) {
        this.password = password
    }

    fun setTod(tod: String) {
        this.tod = tod
    }
}
