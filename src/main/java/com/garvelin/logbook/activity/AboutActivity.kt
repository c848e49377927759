/*
 * Builds the About screen from AboutActivityViewModel, which supplies the layout, the texts, the
 * logo, the link color and the wrapper id that the activity binds to its views. The terms, rate,
 * privacy and website lines become clickable links in one shared color. A toolbar is inflated into
 * the wrapper before the skin is applied and the title is set. Taps on the logo advance a counter
 * held in the view model. At a threshold a pin dialog can turn on the test meter preference, and
 * -1 in the counter marks it as unlocked.
 */
package com.garvelin.logbook.activity

import org.koin.android.ext.android.get
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.preferences.AppPreferences
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.flavoredViewModel
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.AboutActivityViewModel
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.Logging
import com.garvelin.util.StringUtility
import flavor.DeferredAction

class AboutActivity : LogbookBaseActivity() {

    /**
     * The view model holds testMeterClickCount as well as the flavor-specific ids and texts, so
     * the logo tap count is kept there rather than in the activity.
     */
    private val viewModel by flavoredViewModel<AboutActivityViewModel>(get<Context>())

    private lateinit var aboutLogo: ImageView
    private lateinit var aboutAppDescription: GarvelinTextView
    /**
     * These two are nullable because initPrivacyPolicy finds their views with a safe call, so a
     * layout without them leaves the fields null.
     */
    private var aboutPrivacyText: GarvelinTextView? = null
    private var aboutWebsiteText: GarvelinTextView? = null
    private lateinit var versionTextView: GarvelinTextView
    private lateinit var aboutTermsText: GarvelinTextView
    private lateinit var rateAppText: GarvelinTextView
    private lateinit var mobileUdi: GarvelinTextView
    private lateinit var mobileRef: GarvelinTextView
    private lateinit var wrapper: LinearLayout
    private lateinit var releaseYearMonth: GarvelinTextView

    /**
     * findViewById returns null until onCreate has added the toolbar to the wrapper; filterNotNull
     * then gives an empty list instead of a list holding null.
     */
    override fun getSkinnableChildren() =
            listOf(findViewById<View>(R.id.toolbar)).filterNotNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(viewModel.contentView)

        // setup runs after the content view is set and before any view lookup or view model text
        // is read.
        viewModel.setup()

        aboutLogo = findViewById(R.id.about_logo)
        aboutAppDescription = findViewById(R.id.about_app_description)
        versionTextView = findViewById(R.id.about_version_text)
        releaseYearMonth = findViewById(R.id.about_release_year_month)
        aboutTermsText = findViewById(R.id.about_terms_text)
        rateAppText = findViewById(R.id.rate_app_text)
        mobileUdi = findViewById(R.id.lblMobileUdi)
        mobileRef = findViewById(R.id.tvMobileRef)

        // This one color resource is shared by the terms, rate, privacy and website links.
        val textColorResId = viewModel.linkColor
        // The same privacy and website setup is handed to both DeferredAction.runPrimary and
        // DeferredAction.runSecondary.
        DeferredAction.runPrimary {
            initPrivacyPolicy(textColorResId)
        }
        DeferredAction.runSecondary {
            initPrivacyPolicy(textColorResId)
        }

        aboutLogo.setBackgroundResource(viewModel.logoResId)
        aboutTermsText.text = viewModel.aboutTermsText
        mobileUdi.text = viewModel.mobileUdiText
        versionTextView.text = viewModel.versionText
        releaseYearMonth.text = viewModel.buildYearMonth
        aboutAppDescription.text = viewModel.appDescriptionText
        rateAppText.text = viewModel.rateAppText
        mobileRef.text = viewModel.mobileRefText
        aboutTermsText.movementMethod = LinkMovementMethod.getInstance()
        aboutTermsText.setLinkTextColor(ContextCompat.getColor(this, textColorResId))
        aboutTermsText.stripUnderline()

        rateAppText.movementMethod = LinkMovementMethod.getInstance()
        rateAppText.setLinkTextColor(ContextCompat.getColor(this, textColorResId))
        rateAppText.stripUnderline()

        // The listener is attached only when the counter is not -1 at creation, so once the meter
        // is unlocked, logo taps do nothing the next time the screen opens.
        if (viewModel.testMeterClickCount != -1) {
            aboutLogo.setOnClickListener {
                enableTestMeters()
            }
        }
        // The toolbar is inflated with no parent and inserted at index 0, so it becomes the
        // wrapper's first child, above the rest of the content.
        val toolbarView = layoutInflater.inflate(R.layout.toolbar, null)
        wrapper = findViewById(viewModel.wrapperId)
        wrapper.addView(toolbarView, 0)
        // The toolbar is already in the wrapper at this point, so the R.id.toolbar lookup in
        // getSkinnableChildren now finds it.
        readAndApplySkin()
        setUpToolbarTitle(R.string.about, isRedesign = isRedesign)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Menu items are added only when the skin is a GarvelinSkin with a non-null menuId.
        val skin = skin as? GarvelinSkin
        skin?.menuId?.let {
            menuInflater.inflate(it, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem) = onOptionsItemSelectedRedesign(item)

    // Counts taps on the logo; on the seventh tap asks for the pin that unlocks the test meter.
    private fun enableTestMeters() {
        // Each tap at a count from 0 to 6 adds one. Starting from 0, seven taps bring the count to
        // 7, and the next tap opens the dialog. The count stays at 7 until a pin is submitted.
        when (viewModel.testMeterClickCount) {
            7 -> {
                logger.e(Logging.Tags.MIDS, "Clicked 7 times, enabling test meter")
                val input = EditText(this).apply {
                    isSingleLine = true
                }
                val container = FrameLayout(this).apply {
                    val params = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // The 16 dp side margins are converted with the system display density; for
                    // example, a density of 2.0 gives 32 px on each side.
                    params.leftMargin = (16f * Resources.getSystem().displayMetrics.density).toInt()
                    params.rightMargin = (16f * Resources.getSystem().displayMetrics.density).toInt()
                    input.layoutParams = params
                    addView(input)
                }
                AlertDialog.Builder(this)
                    .setTitle("Enter pin")
                    .setView(container)
                    .setCancelable(false)
                    .setPositiveButton(R.string.submit) { _, _ ->
                        val text = input.text.toString()
                        // Submitting empty input changes nothing: the count stays at 7, so the
                        // next logo tap opens the dialog again.
                        if (text.isNotEmpty()) {
                            // The hard-coded pin stores the preference and sets the count to -1.
                            // Any other pin resets the count to 0, so the taps must start over
                            // before the dialog returns.
                            val clickCount: Int = if (text == "1807") {
                                Toast.makeText(this, "Test meter unlocked", Toast.LENGTH_LONG).show()
                                AppPreferences.setTestMeterInRelease(this, true)
                                -1
                            } else {
                                Toast.makeText(this, "Don't think so..", Toast.LENGTH_LONG).show()
                                0
                            }
                            viewModel.testMeterClickCount = clickCount
                        }
                    }
                    .show()
            }
            -1 -> {
                // test meter already unlocked
            }
            else -> viewModel.testMeterClickCount = viewModel.testMeterClickCount + 1
        }
    }

    /**
     * Each run finds both lines again, parses their string resources as HTML in legacy mode, and
     * gives them link movement and the chosen link color.
     */
    private fun initPrivacyPolicy(@ColorRes linkColorResId: Int) {
        aboutPrivacyText = (findViewById<GarvelinTextView>(R.id.about_privacy_text))?.apply {
            text = HtmlCompat.fromHtml(getString(R.string.about_privacy_text), HtmlCompat.FROM_HTML_MODE_LEGACY)
            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(ContextCompat.getColor(this@AboutActivity, linkColorResId))
            stripUnderline()
        }

        aboutWebsiteText = (findViewById<GarvelinTextView>(R.id.website_line))?.apply {
            text = HtmlCompat.fromHtml(getString(R.string.website_url), HtmlCompat.FROM_HTML_MODE_LEGACY)

            movementMethod = LinkMovementMethod.getInstance()
            setLinkTextColor(ContextCompat.getColor(this@AboutActivity, linkColorResId))
        }
        aboutWebsiteText!!.stripUnderline()
    }

    /**
     * Sets no text or color itself; it passes the view to StringUtility.stripTextViewOfUnderline
     * inside DeferredAction.runPrimary after callers have set the link text.
     */
    private fun TextView.stripUnderline() {
        DeferredAction.runPrimary {
            StringUtility.stripTextViewOfUnderline(this)
        }
    }
}
