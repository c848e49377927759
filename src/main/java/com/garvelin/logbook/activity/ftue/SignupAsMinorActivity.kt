/*
 * Shows the first-time-flow screen for signing up as a minor. onCreate inflates the layout, gives
 * the view model the launching intent, shows the support text for the view model's country of
 * residence, and calls FlowCoordinator.proceed when the next button is tapped. signupAsMinorBundle
 * passes the view model's bundle through on each read.
 */
package com.garvelin.logbook.activity.ftue

import android.os.Bundle
import android.view.View
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.viewmodel.ftue.SignupAsMinorActivityViewModel
import com.garvelin.ui.views.SupportText
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class SignupAsMinorActivity : FtueBaseActivity() {
    private val viewModel: SignupAsMinorActivityViewModel by viewModel()

    private lateinit var nextButton: FtueButton

    private lateinit var supportText: SupportText

    val signupAsMinorBundle: Bundle
        get() = viewModel.signupAsMinorBundle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signing_up_as_minor)
        nextButton = findViewById(R.id.nextButton)
        supportText = findViewById(R.id.supportText)
        // Set before any other view model member is used in this method, including the
        // countryOfResidence read two lines below.
        viewModel.intent = intent
        supportText.visibility = View.VISIBLE
        supportText.forCountry(viewModel.countryOfResidence)
        nextButton.setOnClickListener {
            FlowCoordinator.proceed(this)
        }
    }
}
