/*
 * Maps three-letter country codes and the device default locale to Locale objects, country-name
 * resources, currency symbols, price strings and number formats. A user's countryOfResidence goes
 * through getLocaleForCountry, and that result drives both getCurrencySymbol and the layout branch
 * in getStringPriceBasedOnLocale. The other members read Locale.getDefault() each time they are
 * called. The object keeps no mutable state, so results follow any change to the process default
 * locale.
 */
package com.garvelin.i18n

import android.content.Context
import android.text.TextUtils
import android.view.View
import com.garvelin.data.gkmodels.GKUser
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

object LocaleUtility {
    /**
     * BCP 47 tags written with a hyphen, not the underscore form that Locale.toString() produces.
     */
    const val GREEK_STRING = "el-GR"
    const val ENGLISH_US_STRING = "en-US"
    const val ENGLISH_GBR_STRING = "en-GB"
    const val ENGLISH_IRL_STRING = "en-IE"
    const val ENGLISH_ZAF_STRING = "en-ZA"
    const val ENGLISH_AUS_STRING = "en-AU"
    const val ENGLISH_NZL_STRING = "en-NZ"
    const val ENGLISH_BEL_STRING = "en-BE"
    const val SPANISH_STRING = "es-ES"
    const val SPANISH_ENGLISH_STRING = "es-US"
    const val TURKISH_STRING = "tr-TR"
    const val CROATIAN_STRING = "hr-HR"
    const val POLISH_STRING = "pl-PL"
    const val SLOVAKIAN_STRING = "sk-SK"
    const val FINNISH_STRING = "fi-FI"
    const val DUTCH_STRING = "nl-NL"
    const val DANISH_STRING = "da-DK"
    const val CZECH_STRING = "cs-CZ"
    const val NORWEGIAN_STRING = "nb-NO"
    const val SWEDEN_STRING = "sv-SE"
    const val ICELANDIC_STRING = "is-IS"
    const val DEUTSCH_AUT_STRING = "de-AT"
    const val LUXEMBOURG_STRING = "lb-LU"
    const val SWITZERLAND_STRING = "de-CH"
    const val PORTUGUESE_PORTUGAL_STRING = "pt-PT"
    const val ARABIC_UNITED_ARAB_EMIRATES_STRING = "ar-AE"
    const val GERMAN_STRING = "de-DE"
    const val FRENCH_CANADA_STRING = "fr-CA"
    const val FRENCH_FRANCE_STRING = "fr-FR"
    const val ITALIAN_STRING = "it-IT"

    /**
     * Other code compares these with Locale.equals, which also checks script, variant and
     * extensions. A default locale carrying any of those never equals these plain language-country
     * values.
     */
    val GREEK_LOCALE = Locale.forLanguageTag("el-GR")
    val SPANISH_LOCALE = Locale.forLanguageTag("es-ES")
    val SPANISH_ENGLISH_LOCALE = Locale.forLanguageTag("es-US")
    val TURKISH_LOCALE = Locale.forLanguageTag("tr-TR")
    val CROATIAN_LOCALE = Locale.forLanguageTag("hr-HR")
    val ENGLISH_US_LOCALE = Locale.forLanguageTag(ENGLISH_US_STRING)
    val ENGLISH_GBR_LOCALE = Locale.forLanguageTag("en-GB")
    val ENGLISH_IRL_LOCALE = Locale.forLanguageTag("en-IE")
    val ENGLISH_ZAF_LOCALE = Locale.forLanguageTag("en-ZA")
    val ENGLISH_AUS_LOCALE = Locale.forLanguageTag("en-AU")
    val ENGLISH_NZL_LOCALE = Locale.forLanguageTag("en-NZ")
    val ENGLISH_BEL_LOCALE = Locale.forLanguageTag("en-BE")
    val POLISH_LOCALE = Locale.forLanguageTag("pl-PL")
    val SLOVAKIAN_LOCALE = Locale.forLanguageTag("sk-SK")
    val FINNISH_LOCALE = Locale.forLanguageTag("fi-FI")
    val DUTCH_LOCALE = Locale.forLanguageTag("nl-NL")
    val DANISH_LOCALE = Locale.forLanguageTag("da-DK")
    val CZECH_LOCALE = Locale.forLanguageTag("cs-CZ")
    val NORWEGIAN_LOCALE = Locale.forLanguageTag("nb-NO")
    val SWEDEN_LOCALE = Locale.forLanguageTag("sv-SE")
    val ICELANDIC_LOCALE = Locale.forLanguageTag("is-IS")
    val DEUTSCH_AUT_LOCALE = Locale.forLanguageTag("de-AT")
    val LUXEMBOURG_LOCALE = Locale.forLanguageTag("lb-LU")
    val SWITZERLAND_LOCALE = Locale.forLanguageTag("de-CH")
    val PORTUGUESE_LOCALE = Locale.forLanguageTag("pt-PT")
    val UNITED_ARAB_EMIRATES_LOCALE = Locale.forLanguageTag("ar-AE")
    val GERMAN_LOCALE = Locale.forLanguageTag("de-DE")
    val FRENCH_LOCALE = Locale.forLanguageTag("fr-FR")
    val ITALIAN_LOCALE = Locale.forLanguageTag("it-IT")

    /**
     * Bare language codes, compared with Locale.getDefault().language, which drops the region:
     * en-GB and en-US both equal ENGLISH_LANGUAGE.
     */
    val ENGLISH_LANGUAGE = ENGLISH_US_LOCALE.language
    val ARABIC_LANGUAGE = "ar"
    val GERMAN_LANGUAGE = GERMAN_LOCALE.language
    val FRENCH_LANGUAGE = FRENCH_LOCALE.language
    val SPANISH_LANGUAGE = SPANISH_LOCALE.language
    val ITALIAN_LANGUAGE = ITALIAN_LOCALE.language

    @JvmStatic
    fun getCurrencySymbol(user: GKUser): String {
        val locale = if (user.countryOfResidence.isNullOrEmpty()) {
            Locale.US
        } else {
            getLocaleForCountry(user.countryOfResidence)
        }
        // The currency comes from the country's locale, and its symbol is rendered in that same
        // locale. For example, "gbr" gives en-GB, the GBP currency and GBP's symbol as written in
        // en-GB.
        return NumberFormat.getCurrencyInstance(locale).currency.getSymbol(locale)
    }

    @JvmStatic
    fun getDecimalFormat(pattern: String?): DecimalFormat {
        val currentLocale = Locale.getDefault()
        // Arabic default locales get US symbols, so digits and separators take Western form. Every
        // other locale keeps its own symbols, so 1234.5 with pattern "#,##0.0" gives "1.234,5"
        // under de-DE.
        val libLocale = if (currentLocale.isUsingNonWesternNumerals) {
            Locale.US
        } else {
            currentLocale
        }

        val dfs = DecimalFormatSymbols(libLocale)
        val f = DecimalFormat(pattern, dfs)

        // Grouping is forced on, in threes, whatever the pattern says, so a pattern with no comma
        // still groups thousands.
        f.groupingSize = 3
        f.isGroupingUsed = true

        return f
    }

    @JvmStatic
    val isiExtension
        get() = Locale.getDefault().let {
            // Yields "_es_US" only when the default locale equals es-US, since Locale.toString()
            // uses underscores. Any other locale gives an empty string.
            if (it == SPANISH_ENGLISH_LOCALE) "_$it" else ""
        }

    @JvmStatic
    val localeString: String
        get() = Locale.getDefault().toString().replace('_', '-')

    @JvmStatic
    val localeLanguageCountry: String
        get() {
            val locale = Locale.getDefault()
            // The language alone when the locale has no country, e.g. "de"; otherwise language and
            // country, e.g. "de-AT".
            val languageCountry = StringBuilder(locale.language)
            if (locale.country.isNotEmpty()) {
                languageCountry.append('-')
                languageCountry.append(locale.country)
            }
            return languageCountry.toString()
        }

    @JvmStatic
    fun getLocalizedCountryResId(countryString: String?): Int {
        // Matching is case-sensitive on lowercase three-letter codes, so "USA", an unknown code or
        // null all give not_specified.
        return countryString?.let {
            when (it) {
                "are" -> R.string.united_arab_emirates
                "aus" -> R.string.australia
                "aut" -> R.string.austria
                "bel" -> R.string.belgium
                "can" -> R.string.canada
                "che" -> R.string.switzerland
                "cze" -> R.string.czech_republic
                "deu" -> R.string.germany
                "dnk" -> R.string.denmark
                "esp" -> R.string.spain
                "fin" -> R.string.finland
                "fra" -> R.string.france
                "gbr" -> R.string.great_britain
                "grc" -> R.string.greece
                "hrv" -> R.string.croatia
                "irl" -> R.string.ireland
                "isl" -> R.string.iceland
                "ita" -> R.string.italy
                "lux" -> R.string.luxembourg
                "nld" -> R.string.netherlands
                "nor" -> R.string.norway
                "nzl" -> R.string.new_zealand
                "pol" -> R.string.poland
                "prt" -> R.string.portugal
                "svk" -> R.string.slovakia
                "swe" -> R.string.sweden
                "tur" -> R.string.turkey
                "usa" -> R.string.united_states_of_america
                "zaf" -> R.string.south_africa
                else -> R.string.not_specified
            }
        } ?: R.string.not_specified
    }

    /**
     * "deu", "ita" and "usa" return JDK constants that equal the matching parsed locales. "can"
     * returns fr-CA, which is the first case getStringPriceBasedOnLocale tests.
     */
    fun getLocaleForCountry(countryOfResidence: String?): Locale {
        // Null, empty or unknown codes resolve to Locale.US. "are" has a country name above and
        // resolves to ar-AE here.
        return countryOfResidence?.let {
            when (it) {
                "are" -> UNITED_ARAB_EMIRATES_LOCALE
                "aus" -> ENGLISH_AUS_LOCALE
                "aut" -> DEUTSCH_AUT_LOCALE
                "bel" -> ENGLISH_BEL_LOCALE
                "can" -> Locale.CANADA_FRENCH
                "che" -> SWITZERLAND_LOCALE
                "cze" -> CZECH_LOCALE
                "deu" -> Locale.GERMANY
                "dnk" -> DANISH_LOCALE
                "esp" -> SPANISH_LOCALE
                "fin" -> FINNISH_LOCALE
                "fra" -> FRENCH_LOCALE
                "gbr" -> ENGLISH_GBR_LOCALE
                "grc" -> GREEK_LOCALE
                "hrv" -> CROATIAN_LOCALE
                "irl" -> ENGLISH_IRL_LOCALE
                "isl" -> ICELANDIC_LOCALE
                "ita" -> Locale.ITALY
                "lux" -> LUXEMBOURG_LOCALE
                "nld" -> DUTCH_LOCALE
                "nor" -> NORWEGIAN_LOCALE
                "nzl" -> ENGLISH_NZL_LOCALE
                "pol" -> POLISH_LOCALE
                "prt" -> PORTUGUESE_LOCALE
                "svk" -> SLOVAKIAN_LOCALE
                "swe" -> SWEDEN_LOCALE
                "tur" -> TURKISH_LOCALE
                "usa" -> Locale.US
                "zaf" -> ENGLISH_ZAF_LOCALE
                else -> Locale.US
            }
        } ?: Locale.US
    }

    @JvmStatic
    fun getStringPriceBasedOnLocale(
        context: Context,
        user: GKUser,
        price: Double?
    ): String {
        // The "0.00" pattern uses the default locale's symbols, not the country's. So 12.5 renders
        // as "12.50" or "12,50" depending on the device, always with two decimals.
        val decimalFormat = DecimalFormat("0.00")

        return when (val locale = getLocaleForCountry(user.countryOfResidence)) {
            // Canada: amount, space, symbol, space, then the cad_caps string.
            Locale.CANADA_FRENCH -> {
                "${decimalFormat.format(price)} ${getCurrencySymbol(user)} ${context.getString(R.string.cad_caps)}"
            }
            // These countries put the symbol straight after the amount with no space. Switzerland
            // below adds a space. Every other country, including the Locale.US fallback, puts the
            // symbol first.
            GREEK_LOCALE,
            DEUTSCH_AUT_LOCALE,
            LUXEMBOURG_LOCALE,
            ENGLISH_BEL_LOCALE,
            PORTUGUESE_LOCALE -> {
                "${decimalFormat.format(price)}${getCurrencySymbol(user)}"
            }
            SWITZERLAND_LOCALE -> {
                "${decimalFormat.format(price)} ${getCurrencySymbol(user)}"
            }
            else -> {
                "${getCurrencySymbol(user)}${decimalFormat.format(price)}"
            }
        }
    }

    @JvmStatic
    fun isRtl(): Boolean {
        // Direction comes from the default locale's script, not from any view's actual layout
        // direction.
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    @JvmStatic
    fun phoneLanguageSupportsFoodSearch(): Boolean {
        // Only the language is compared, so any region of these five languages qualifies.
        return with(Locale.getDefault().language) {
            (this == ENGLISH_LANGUAGE)
                    || (this == GERMAN_LANGUAGE)
                    || (this == FRENCH_LANGUAGE)
                    || (this == ITALIAN_LANGUAGE)
                    || (this == SPANISH_LANGUAGE)
        }
    }

    @JvmStatic
    fun getLocaleForFoodSearchQuery(): String {
        // The underscore form "en_US", kept when the language is not supported.
        var locale = Locale.US.toString()
        if (phoneLanguageSupportsFoodSearch()) {
            with(Locale.getDefault().language) {
                when {
                    (this == ENGLISH_LANGUAGE) -> locale =
                        if (localeString == "en-GB") {
                            ENGLISH_GBR_LOCALE.toString()
                        } else {
                            ENGLISH_US_LOCALE.toString()
                        }
                    (this == GERMAN_LANGUAGE) -> locale = GERMAN_LOCALE.toString()
                    (this == FRENCH_LANGUAGE) -> locale = FRENCH_LOCALE.toString()
                    (this == SPANISH_LANGUAGE) -> locale = SPANISH_LOCALE.toString()
                    (this == ITALIAN_LANGUAGE) -> locale = ITALIAN_LOCALE.toString()
                    else -> locale = ENGLISH_US_LOCALE.toString()
                }
            }
        }

        return locale
    }
}
