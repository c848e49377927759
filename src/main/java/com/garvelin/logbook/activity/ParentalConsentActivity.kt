/*
 * Shows a parental consent screen. Its title, HTML body text and button visibility all come from
 * flows on ParentalConsentActivityViewModel, collected in lifecycleScope. Button taps go back to
 * the view model as ParentalConsentActivityAction values. The screen closes only when the
 * actionTaken flow emits a value with isActionTaken set. viewModel.setup(intent) runs before any
 * flow is collected, so the view model has the launch intent before the views observe it.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.text.method.LinkMovementMethod
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.ParentalConsentActivityAction
import com.garvelin.logbook.viewmodel.ParentalConsentActivityViewModel
import com.garvelin.util.StringUtility
import flavor.DeferredAction
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class ParentalConsentActivity : LogbookBaseActivity() {

    private val viewModel by viewModel<ParentalConsentActivityViewModel>()

    private lateinit var parentalConsentTitleText: GarvelinTextView
    private lateinit var parentalConsentText: GarvelinTextView
    private lateinit var resendEmailButton: GarvelinButton
    private lateinit var agreeButton: GarvelinButton
    private lateinit var okBtn: GarvelinButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.setup(intent)
        setContentView(R.layout.activity_parental_consent)
        activity = this

        // These lateinit views must be assigned before setupListeners and setupViews run, or the
        // first access throws UninitializedPropertyAccessException.
        parentalConsentTitleText = findViewById(R.id.parentalConsentTitleText)
        parentalConsentText = findViewById(R.id.parentalConsentText)
        resendEmailButton = findViewById(R.id.resendEmailButton)
        agreeButton = findViewById(R.id.agreeButton)
        okBtn = findViewById(R.id.okBtn)

        setupListeners()
        setupViews(viewModel)
        lifecycleScope.launch {
            viewModel.actionTaken.collect { actionTaken->
                if(actionTaken.isActionTaken) {
                    // A result code is set only for NNDEM consent; otherwise the caller gets the
                    // default result, RESULT_CANCELED.
                    if (viewModel.isNndemConsent()) {
                        setResult(actionTaken.resultCode)
                    }
                    finish()
                    // Enter animation 0 means the screen underneath appears with no animation
                    // while this one slides out downward.
                    overridePendingTransition(0, R.anim.slide_out_bottom)
                }
            }

        }


    }

    private fun setupListeners() {
        resendEmailButton.setOnClickListener {
            viewModel.submitAction(ParentalConsentActivityAction.ResendParentalConsent)
        }
        // The agree and OK buttons submit the same acknowledge action; they differ only in which
        // visibility flow shows them.
        agreeButton.setOnClickListener {
            viewModel.submitAction(ParentalConsentActivityAction.AcknowledgeParentalConsent)
        }
        okBtn.setOnClickListener {
            viewModel.submitAction(ParentalConsentActivityAction.AcknowledgeParentalConsent)
        }
    }

    private fun setupViews(viewModel: ParentalConsentActivityViewModel) {
        lifecycleScope.launch {
            viewModel.titleText.collect {
                parentalConsentTitleText.text = it
            }
        }
        lifecycleScope.launch {
            viewModel.consentText.collect {
                // Each emission is parsed as compact-mode HTML, so embedded links become spans,
                // and LinkMovementMethod then makes them tappable.
                parentalConsentText.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
                parentalConsentText.movementMethod = LinkMovementMethod.getInstance()
                parentalConsentText.setLinkTextColor(
                    ContextCompat.getColor(
                        this@ParentalConsentActivity, R.color.actionPrimary
                    )
                )
                // Underline stripping is posted through DeferredAction rather than called inline,
                // after the text and link color have been applied.
                DeferredAction.post { StringUtility.stripTextViewOfUnderline(parentalConsentText) }
            }
        }
        lifecycleScope.launch {
            // A single visibility value controls the resend and agree buttons together.
            viewModel.askForConsentButtonVisibility.collect {
                resendEmailButton.visibility = it
                agreeButton.visibility = it
            }

        }
        lifecycleScope.launch {
            viewModel.informationConsentButtonVisibility.collect {
                okBtn.visibility = it
            }
        }
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() = Unit
}
