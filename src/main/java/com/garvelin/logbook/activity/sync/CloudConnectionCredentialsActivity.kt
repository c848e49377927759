/*
 * Collects the credentials a cloud connection asks for and passes them to a view model that
 * performs the connection. onCreate binds the views, applies the skin and hands the launching
 * intent to the view model before it builds the form, because the form reads the title and input
 * fields from the view model. Every text change sends all field values to the view model, and its
 * fieldsValid result turns the action button on or off. Pressing the button swaps the form for a
 * progress view and sends a map from field id to entered text. When proceedFlow emits, the flow
 * moves on through FlowCoordinator.
 */
package com.garvelin.logbook.activity.sync

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.garvelin.data.models.device.CloudConnection
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.viewmodel.sync.CloudConnectionCredentialsActivityViewModel
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class CloudConnectionCredentialsActivity : LogbookBaseActivity() {
    private lateinit var closeButton: ImageButton
    private lateinit var progressLayout: LinearLayout
    private lateinit var progressText: GarvelinTextView
    private lateinit var mainLayout: RelativeLayout
    private lateinit var titleText: GarvelinTextView
    private lateinit var tutorialImage: ImageView
    private lateinit var contentText: GarvelinTextView
    private lateinit var credentialsLayout: LinearLayout
    private lateinit var actionButton: Button
    /**
     * Keeps the generated fields in the order they were added, and both the text watcher and the
     * click handler read values from this list.
     */
    private var inputFieldsList: ArrayList<EditText> = arrayListOf()
    private val viewModel by viewModel<CloudConnectionCredentialsActivityViewModel>()

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.action_button))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cloud_connection_page)

        closeButton = findViewById(R.id.close_button)
        progressLayout = findViewById(R.id.progress_layout)
        progressText = findViewById(R.id.progress_text)
        mainLayout = findViewById(R.id.main_layout)
        titleText = findViewById(R.id.title_text)
        tutorialImage = findViewById(R.id.tutorial_image)
        contentText = findViewById(R.id.content_text)
        credentialsLayout = findViewById(R.id.credentials_layout)
        actionButton = findViewById(R.id.action_button)

        readAndApplySkin()
        // This call must come before setUpUiElements, which reads title and cloudConnection from
        // the view model.
        viewModel.setUp(intent)

        setUpUiElements()
        viewModel.proceedFlow.observe(this) {
            FlowCoordinator.proceed(
                this@CloudConnectionCredentialsActivity
            )
        }
        viewModel.fieldsValid.observe(this) { enabled ->
            actionButton.isEnabled = enabled
        }
    }

    // Back navigation is intentionally disabled on this screen
    override fun onBackPressed() {
    }

    private fun addCredentialInput(field: CloudConnection.InputField, textWatcher: TextWatcher) {
        val credentialInputField = EditText(this)
        credentialInputField.apply {
            hint = viewModel.getHintForInputType(field)
            // The field id is stored as the tag, and the click handler reads it back with a String
            // cast to build the credentials map.
            tag = field.id
            inputType = viewModel.getEditTextInputType(field.type)
            addTextChangedListener(textWatcher)
        }
        credentialsLayout.addView(credentialInputField)
        inputFieldsList.add(credentialInputField)
    }

    private fun setUpUiElements() {
        // set texts
        titleText.text = viewModel.title
        contentText.visibility = View.INVISIBLE
        tutorialImage.visibility = View.GONE
        // set up credentials inputs
        credentialsLayout.visibility = View.VISIBLE
        actionButton.setText(R.string.ble_connect)
        actionButton.setOnClickListener {
            switchToProgressView()
            // The map is keyed by tag. With fields "user" and "pass" it becomes {user=...,
            // pass=...}. If two fields share an id, associate keeps only the later one.
            val credentials = inputFieldsList.associate { editText ->
                val id = editText.tag as String
                val enteredValue = editText.text.toString()
                id to enteredValue
            }
            viewModel.connectWithCredentials(credentials)
        }
        // The button starts disabled and stays that way until fieldsValid emits true.
        actionButton.isEnabled = false
        // close button
        closeButton.setOnClickListener {
            // The close button ends the flow here instead of moving it forward.
            terminateFlow()
        }

        // add input fields
        val credentialTextWatcher = object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // All field texts are sent in list order, not only the edited one, so the view
                // model always checks the complete set of inputs.
                val credentialsFilled = inputFieldsList
                    .map { it.text.toString() }
                    .toList()
                viewModel.credentialFieldsChanged(credentialsFilled)
            }

            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) = Unit
        }
        // When inputFields is null, no fields are created and the watcher never fires. The button
        // then changes only if fieldsValid emits on its own.
        viewModel.cloudConnection.inputFields?.forEach { inputField ->
            addCredentialInput(inputField, credentialTextWatcher)
        }
    }

    /**
     * Hiding the main layout and the action button stops a second submission while the connection
     * attempt is running.
     */
    private fun switchToProgressView() {
        mainLayout.visibility = View.GONE
        actionButton.visibility = View.GONE
        progressLayout.visibility = View.VISIBLE
        progressText.visibility = View.VISIBLE
    }

    /**
     * Returns the view model's isConnectionSuccess flag as it is.
     */
    fun isConnectionSuccess(): Boolean {
        return viewModel.isConnectionSuccess
    }
}
