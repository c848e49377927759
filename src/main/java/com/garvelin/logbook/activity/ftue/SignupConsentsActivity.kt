/*
 * Collects a parent or guardian's first name, last name and email, plus acceptance of the terms,
 * during the first-time flow. onCreate binds the views, gives the view model the launching intent,
 * then uses the view model's answer to isActivationFlow to choose which label container to hide
 * and whether to adjust spacing. Every edit in the three fields copies all three texts into the
 * view model and then recomputes whether next is enabled. A checkbox change recomputes without
 * copying. Tapping next logs an event and calls FlowCoordinator.proceed, and signupConsentsBundle
 * passes the view model's bundle through.
 */
package com.garvelin.logbook.activity.ftue

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.viewmodel.SignupConsentsActivityViewModel
import com.garvelin.util.StringUtility
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class SignupConsentsActivity : FtueBaseActivity() {
    private val viewModel: SignupConsentsActivityViewModel by viewModel()

    private lateinit var logoImage: ImageView
    private lateinit var signupLabelContainer: LinearLayout
    private lateinit var activationLabelContainer: LinearLayout
    private lateinit var inputFields: LinearLayout
    private lateinit var guardianFirstName: FtueEditTextWithTitle
    private lateinit var guardianLastName: FtueEditTextWithTitle
    private lateinit var guardianEmail: FtueEditTextWithTitle
    private lateinit var termsCheckbox: CheckBox
    private lateinit var termsText: GarvelinTextView
    private lateinit var nextButton: FtueButton
    private lateinit var termsCheckboxLayout: LinearLayout

    val signupConsentsBundle: Bundle
        get() = viewModel.getBundle()

    /**
     * Both conditions must hold. Field validity is judged on the values last copied by
     * updateValues, so it reflects the typed text only after a field has changed.
     */
    val canProceed: Boolean
        get() = termsCheckbox.isChecked && viewModel.areFieldsValid()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_consents)
        logoImage = findViewById(R.id.logoImage)
        signupLabelContainer = findViewById(R.id.signupLabelContainer)
        activationLabelContainer = findViewById(R.id.activationLabelContainer)
        inputFields = findViewById(R.id.inputFields)
        guardianFirstName = findViewById(R.id.guardianFirstName)
        guardianLastName = findViewById(R.id.guardianLastName)
        guardianEmail = findViewById(R.id.guardianEmail)
        termsCheckbox = findViewById(R.id.termsCheckbox)
        termsText = findViewById(R.id.termsText)
        nextButton = findViewById(R.id.nextButton)
        termsCheckboxLayout = findViewById(R.id.termsCheckboxLayout)

        // Assigned before getLogoDrawable and isActivationFlow are called on the view model.
        viewModel.intent = intent
        logoImage.setImageDrawable(ContextCompat.getDrawable(this, viewModel.getLogoDrawable()))

        // Exactly one of the two label containers is set to GONE, and the spacing change only
        // applies in the activation case.
        if (viewModel.isActivationFlow()) {
            signupLabelContainer.visibility = View.GONE
            updatePaddings()
        } else {
            activationLabelContainer.visibility = View.GONE
        }

        nextButton.setOnClickListener {
            viewModel.logEnteredParentEmailEvent()
            FlowCoordinator.proceed(this)
        }

        StringUtility.stripTextViewOfUnderline(termsText)

        // Both lambda arguments are ignored because canProceed reads termsCheckbox.isChecked
        // itself.
        termsCheckbox.setOnCheckedChangeListener { _, _ ->
            nextButton.isEnabled = canProceed
        }

        // performClick toggles the checkbox, which fires the listener above, so tapping the text
        // also updates the next button.
        termsText.setOnClickListener { termsCheckbox.performClick() }
        // Suppresses the deprecation warning for the one-argument Html.fromHtml, which is
        // deprecated from API 24.
        @Suppress("DEPRECATION")
        termsText.text = Html.fromHtml(getString(R.string.parent_guardian_read_terms_and_policy))
        // Without LinkMovementMethod, links in the HTML text would be drawn but would not respond
        // to taps.
        termsText.movementMethod = LinkMovementMethod.getInstance()

        val textWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            // Runs on every character change. updateValues must come first so that canProceed
            // checks the new text instead of the previous values.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateValues()
                nextButton.isEnabled = canProceed
            }

            override fun afterTextChanged(editable: Editable?) = Unit
        }
        // One shared watcher, so a change in any field copies all three fields.
        guardianEmail.addTextChangedListener(textWatcher)
        guardianFirstName.addTextChangedListener(textWatcher)
        guardianLastName.addTextChangedListener(textWatcher)
    }

    /**
     * Copies all three fields on every call, not just the field that changed, so the view model
     * always holds a consistent snapshot.
     */
    fun updateValues() {
        viewModel.guardianEmail = guardianEmail.text.toString()
        viewModel.guardianFirstName = guardianFirstName.text.toString()
        viewModel.guardianLastName = guardianLastName.text.toString()
    }

    /**
     * Called only from onCreate, before the first layout pass, so editing the margins in place on
     * the existing layoutParams is picked up without a separate relayout.
     */
    private fun updatePaddings() {
        // getDimension returns pixels as a Float, and toInt truncates it; for example, 24.75
        // becomes 24.
        val padding = resources.getDimension(R.dimen.activation_screen_padding).toInt()
        inputFields.setPadding(padding, 0, padding, 0)
        guardianFirstName.resetTextInputLayout()
        guardianLastName.resetTextInputLayout()
        guardianEmail.resetTextInputLayout()
        // The cast throws ClassCastException if the parent layout's params are not
        // MarginLayoutParams.
        val marginLayoutParams = termsCheckboxLayout.layoutParams as ViewGroup.MarginLayoutParams
        marginLayoutParams.leftMargin = padding
        marginLayoutParams.rightMargin = padding
    }
}
