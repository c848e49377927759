/*
 * Gates onboarding on explicit consent: the screen shows a logo chosen by the view model, and a
 * checkbox controls whether the continue button is enabled. Pressing continue records consent
 * through the view model, then hands control to FlowCoordinator.
 */
package com.garvelin.logbook.activity.ftue

import android.os.Bundle
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.flavoredViewModel
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.viewmodel.ftue.RootRiskConsentActivityViewModel
import flow.FlowCoordinator

class RootRiskConsentActivity : FtueBaseActivity() {

    private lateinit var appLogoImageView: ImageView
    private lateinit var termsText: GarvelinTextView
    private lateinit var termsCheckbox: CheckBox
    private lateinit var continueButton: FtueButton

    private val viewModel: RootRiskConsentActivityViewModel by flavoredViewModel<RootRiskConsentActivityViewModel>(this)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_root_risk_consent)

        appLogoImageView = findViewById(R.id.appLogoImageView)
        termsText = findViewById(R.id.termsText)
        termsCheckbox = findViewById(R.id.termsCheckbox)
        continueButton = findViewById(R.id.continueButton)

        appLogoImageView.setImageDrawable(ContextCompat.getDrawable(this, viewModel.getLogoImageRes()))

        // Tapping the text goes through performClick, so the checkbox's own change listener fires
        // and the button state stays in sync.
        termsText.setOnClickListener {
            termsCheckbox.performClick()
        }

        // The button's enabled state follows the checkbox in both directions, so unchecking it
        // disables continue again.
        termsCheckbox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            continueButton.isEnabled = isChecked
        }

        continueButton.setOnClickListener {
            // Consent is saved before FlowCoordinator.proceed is called.
            viewModel.saveUserConsent()
            FlowCoordinator.proceed(this)
        }
    }
}
