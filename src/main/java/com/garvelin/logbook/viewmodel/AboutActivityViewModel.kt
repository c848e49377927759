/*
 * Supplies the layout ids, logos, texts and version strings for an about screen, reading most of
 * them from string resources through the held context. The open properties return empty or zero
 * defaults, and the protected Garvelin and Cro members hold variant values that a subclass can
 * return from its overrides. setup() reads the app version from DeviceInformation, cuts it to a
 * short version and resets the test meter click counter. The version-based getters depend on
 * setup() having run first.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.text.Spanned
import android.text.SpannedString

import androidx.annotation.ColorRes
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModel

import app.preferences.AppPreferences

import com.garvelin.data.models.DeviceInformation
import com.garvelin.logbook.R
import com.garvelin.util.BuildConfig
import com.garvelin.util.DateUtil

open class AboutActivityViewModel(
    protected val context: Context
) : ViewModel() {

    /**
     * Starts at TEST_METER_DISABLED_COUNT (-1). setup() sets it to 0 only when
     * AppPreferences.isTestMeterInRelease returns false for this context.
     */
    var testMeterClickCount: Int = TEST_METER_DISABLED_COUNT

    open val contentView: Int
        get() = R.layout.about

    open val wrapperId: Int
        get() = R.id.aboutWrapper

    /**
     * Zero is not a valid resource id. Overrides can return logoResIdGarvelin or logoResIdCro
     * instead.
     */
    open val logoResId: Int = 0

    val logoResIdGarvelin: Int = R.drawable.logo

    val logoResIdCro: Int = R.drawable.cro_logo

    open val mobileRefText = ""

    /**
     * Read once when the view model is built. The getter-based strings below call getString again
     * on every access.
     */
    val mobileRefTextGarvelin: String = context.getString(R.string.about_ref_0002)

    val mobileRefTextCro: String = context.getString(R.string.about_ref_0005)

    open val appDescriptionText: String
        get() = ""

    protected val appDescriptionTextGarvelin: String
        get() {
            return context.getString(R.string.about_diabetes_data_management_software)
        }

    protected val appDescriptionTextCro: String
        get() {
            return context.getString(R.string.about_research_data_management_software)
        }

    private lateinit var version: String
    protected val versionTextGarvelin: String
        get() {
            return String.format(
                context.getString(R.string.garvelin_mobile_app_version),
                shortVersion
            )
        }

    protected val versionTextCro: String
        get() {
            val text = String.format(
                context.getString(R.string.garvelin_mobile_app_version_cro),
                shortVersion
            )
            // removeSuffix drops one trailing "RS" only if the formatted text ends with it.
            // Otherwise the text comes back unchanged.
            return text.removeSuffix("RS")
        }

    protected val mobileUdiTextGarvelin: String
        get() {
            return context.getString(R.string.mobile_udi, shortVersion)
        }

    private lateinit var shortVersion: String

    /**
     * Must run before versionTextGarvelin, versionTextCro or mobileUdiTextGarvelin is read, because
     * they use the lateinit shortVersion and throw until it is set.
     */
    fun setup() {
        if (!AppPreferences.isTestMeterInRelease(context)) {
            testMeterClickCount = 0
        }

        val deviceInformation = DeviceInformation.collect(context)

        version = deviceInformation.applicationVersion

        // The short version ends before the second dot, or is the whole version if there is none
        var offset = version.indexOf('.').plus(1)
        // Example: "3.12.4" has its first dot at 1, so the search starts at 2 and finds the second
        // dot at 4, giving "3.12". A version with no dot gives -1 plus 1, so the search starts at
        // 0 and also finds nothing.
        offset = version.indexOf('.', offset)

        if (offset == -1) {
            offset = version.length
        }

        shortVersion = version.substring(0, offset)
    }

    open val mobileUdiText: String
        get() = ""
    open val versionText: String
        get() = ""

    val rateAppText: Spanned
        get() = HtmlCompat.fromHtml(
            context.getString(
                R.string.rate_app_text
            ),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

    protected val aboutTermsTextGarvelin: Spanned
        get() = HtmlCompat.fromHtml(
            context.getString(
                R.string.about_terms_text
            ),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

    open val aboutTermsText: Spanned
        get() {
            return SpannedString("")
        }

    /**
     * This is a color resource id, not a resolved color value, so it has to be looked up through
     * resources.
     */
    @get:ColorRes
    val linkColor: Int
        get() {
            return R.color.actionPrimary
        }

    companion object {
        const val TEST_METER_PIN = "1807"
        const val TEST_METER_PIN_MARGIN: Int = 16
        const val TEST_METER_PROMPT_PIN_COUNT: Int = 7
        const val TEST_METER_DISABLED_COUNT: Int = -1
    }

    /**
     * Formatted once at construction from the build timestamp.
     */
    val buildYearMonth: String = DateUtil.getDateAsYearDashMonthString(BuildConfig.BUILD_TIME)
}
