/*
 * Shows a partner data-sharing consent screen in one of two modes: asking the user to agree or
 * disagree, or only informing them with an OK button. The companion starters put the consent and
 * the mode into the intent, and the view model is set up from that intent before anything is
 * observed. The views are filled from the view model's flows of content, share text and mode, and
 * the buttons send actions back to it. Its actionTaken flow decides how the screen closes: through
 * FlowCoordinator in the Hedia flow, and by finish otherwise, with a result set only for the Nndem
 * consent.
 */
package com.garvelin.logbook.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.garvelin.data.models.PartnerConsent
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.model.ConsentActivityType
import com.garvelin.logbook.model.activity.PartnerConsentActivityAction
import com.garvelin.logbook.viewmodel.PartnerConsentActivityViewModel
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class PartnerConsentActivity : LogbookBaseActivity() {
    companion object {
        /**
         * Both starters use the same two extra keys and differ only in the mode value;
         * ASK_FOR_CONSENT here later makes the agree and disagree buttons visible.
         */
        fun startActivityForConsent(
            context: Context,
            consent: PartnerConsent,
        ) {
            val intent = Intent(context, PartnerConsentActivity::class.java)
            intent.putExtra("partnerConsent", consent)
            intent.putExtra("consentDialogType", ConsentActivityType.ASK_FOR_CONSENT)
            context.startActivity(intent)
        }

        fun startActivityForInformation(
            context: Context,
            consent: PartnerConsent,
        ) {
            val intent = Intent(context, PartnerConsentActivity::class.java)
            intent.putExtra("partnerConsent", consent)
            intent.putExtra("consentDialogType", ConsentActivityType.INFORMATION)
            context.startActivity(intent)
        }
    }

    private val viewModel: PartnerConsentActivityViewModel by viewModel()
    lateinit var contentWebView: WebView
    lateinit var shareDataText: GarvelinTextView
    private lateinit var progressBar: ProgressBar
    lateinit var disagreeButton: GarvelinButton
    lateinit var agreeButton: GarvelinButton
    lateinit var okBtn: GarvelinButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called first with the launching intent, so the view model is set up before any of its
        // LiveData or flows are observed below.
        viewModel.setup(intent)
        setContentView(R.layout.activity_partner_consent)
        activity = this
        progressBar = findViewById(R.id.loadConsentProgressBar)
        shareDataText = findViewById(R.id.shareDataText)
        contentWebView = findViewById(R.id.contentWebView)
        disagreeButton = findViewById(R.id.disagreeButton)
        agreeButton = findViewById(R.id.agreeButton)
        okBtn = findViewById(R.id.okBtn)

        // The progress bar follows loadingConsent; a null value leaves the current visibility
        // unchanged.
        viewModel.loadingConsent.observe(this) {
            when (it) {
                true -> progressBar.visibility = View.VISIBLE
                false -> progressBar.visibility = View.GONE
                else -> return@observe
            }
        }

        setupListeners()
        setupViews(viewModel)

        // Collected only while the activity is at least started; an event whose isActionTaken is
        // false is ignored.
        lifecycleScope.launchWhenStarted {
            viewModel.actionTaken.collect {
                if (it.isActionTaken) {
                    // The result code and data are passed back to the caller only for the Nndem
                    // consent; in other cases the activity's result is not set here.
                    if (viewModel.isNndemConsent) {
                        setResult(it.resultCode, it.data)
                    }
                    // In the Hedia flow, this screen leaves through FlowCoordinator rather than
                    // finish(). Only RESULT_OK continues the flow; any other code terminates it.
                    if (viewModel.isHediaFlow) {
                        viewModel.logHediaSegmentEvent(it.resultCode)
                        if (it.resultCode == Activity.RESULT_OK) {
                            FlowCoordinator.proceed(this@PartnerConsentActivity)
                        } else {
                            terminateFlow()
                        }
                    } else {
                        finish()
                    }
                    // Runs after every exit path and replaces the default close animation with a
                    // slide out to the bottom.
                    overridePendingTransition(0, R.anim.slide_out_bottom)
                }
            }
        }
    }

    /**
     * Each button only forwards its matching action to the view model; the screen is closed later
     * by the actionTaken collector in onCreate.
     */
    private fun setupListeners() {
        disagreeButton.setOnClickListener { viewModel.submitAction(PartnerConsentActivityAction.DisagreeToShareData) }
        agreeButton.setOnClickListener { viewModel.submitAction(PartnerConsentActivityAction.AgreeToShareData) }
        okBtn.setOnClickListener { viewModel.submitAction(PartnerConsentActivityAction.AcknowledgeDataSharing) }
    }

    private fun setupViews(viewModel: PartnerConsentActivityViewModel) {
        lifecycleScope.launchWhenStarted {
            viewModel.contentUrl.collect {
                when {
                    // A string that URLUtil accepts as a URL is loaded directly; any other string
                    // is rendered as an HTML document with no base URL.
                    URLUtil.isValidUrl(it) -> contentWebView.loadUrl(it)
                    else -> {
                        contentWebView.settings.javaScriptEnabled = true
                        contentWebView.loadDataWithBaseURL(null, it, "text/html", "utf-8", null)
                    }
                }
            }
        }

        lifecycleScope.launchWhenStarted {
            viewModel.shareData.collect {
                shareDataText.text = it
            }
        }

        lifecycleScope.launchWhenStarted {
            // Buttons are only made visible here and never hidden, so their starting visibility
            // comes from the layout, and any other mode value changes nothing.
            viewModel.consentActivityType.collect {
                when (it) {
                    ConsentActivityType.ASK_FOR_CONSENT -> {
                        disagreeButton.visibility = View.VISIBLE
                        agreeButton.visibility = View.VISIBLE
                    }
                    ConsentActivityType.INFORMATION -> okBtn.visibility = View.VISIBLE
                    else -> {}
                }
            }
        }
    }

    // Disable back button for the activity
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}
}
