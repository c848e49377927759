/*
 * Collects a free-text comment about a device the user could not find, passes it to the view
 * model, and then either continues a goal flow or finishes with a result code. onCreate binds the
 * views, applies the skin and sets the title before it configures the field and wires the
 * listeners, so the lateinit views are set before anything reads them. Each text edit updates a
 * character counter and the submit button's enabled state through the view model. Skip and a
 * successful submission take the same branch and differ only in the result code, RESULT_SKIP or
 * RESULT_SUCCESS.
 */
package com.garvelin.logbook.activity.sync

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.sync.DeviceNotFoundActivityViewModel
import com.garvelin.ui.utils.isRedesign
import com.garvelin.ui.views.EditTextWithTitleArea
import com.garvelin.util.IntentConstants
import com.garvelin.util.Logging
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class DeviceNotFoundActivity : LogbookBaseActivity() {

    private val viewModel by viewModel<DeviceNotFoundActivityViewModel>()

    /**
     * Read on every text change; reading it before onCreate binds comment throws, because the
     * field is lateinit.
     */
    private val commentLength: Int get() = comment.text.toString().length

    // Element refs:
    private lateinit var skipButton: GarvelinButton
    private lateinit var comment: EditTextWithTitleArea
    private lateinit var characterCounter: GarvelinTextView
    private lateinit var submitButton: GarvelinButton

    private fun setUpListeners() {
        // The counter is refreshed in onTextChanged and the submit state in afterTextChanged; both
        // read the current length through commentLength instead of the callback arguments.
        comment.addTextChangeListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                submitButton.isEnabled = viewModel.canSubmit(commentLength)
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                characterCounter.text = viewModel.getCharacterCountText(commentLength)
            }
        })

        skipButton.setOnClickListener {
            // When the intent calls for continuing the goal flow, FlowCoordinator moves on and
            // this activity is not finished here; otherwise the goal is completed and the caller
            // receives RESULT_SKIP.
            if (viewModel.shouldProceedWithGoalFlow(intent)) {
                FlowCoordinator.proceed(this)
            } else {
                viewModel.handleGoalCompletion(intent)
                setResult(IntentConstants.RESULT_SKIP)
                finish()
            }
        }

        // Submit only starts the submission; navigation waits for desiredDeviceSubmitted, observed
        // in onCreate.
        submitButton.setOnClickListener { viewModel.submitDesiredDevice(comment.text.toString()) }
    }

    private fun setUpViews() {
        comment.apply {
            removeUnderline()
            setMultiLine()
            // Caps the comment at 140 characters, which bounds the length passed to canSubmit and
            // getCharacterCountText.
            setLengthFilter(InputFilter.LengthFilter(140))
            hideKeyboardOnUnfocus(true)
        }
        // Seeds the counter before any edit, since the watcher only updates it once the text
        // changes.
        characterCounter.text = viewModel.getCharacterCountText(commentLength)
        // Starts disabled whatever canSubmit would return for the current text; the first edit
        // decides it after that.
        submitButton.isEnabled = false
    }

    override fun getSkinnableChildren(): List<View> = listOf(
        findViewById(R.id.toolbar),
        findViewById(R.id.skipButton),
        findViewById(R.id.submitButton),
        findViewById(R.id.comment)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_not_found)

        // Bind views:
        skipButton = findViewById(R.id.skipButton)
        comment = findViewById(R.id.comment)
        characterCounter = findViewById(R.id.characterCounter)
        submitButton = findViewById(R.id.submitButton)

        // Runs after the views are bound; getSkinnableChildren looks the same views up by id.
        readAndApplySkin()

        logger = Logging.getLoggerForThisClass()
        setUpToolbarTitle(titleId = R.string.device_not_found, isRedesign = isRedesign)
        setUpViews()
        setUpListeners()

        // Mirrors the skip branch but reports RESULT_SUCCESS, so the caller can tell a submitted
        // comment from a skip.
        viewModel.desiredDeviceSubmitted.observe(this) {
            if (viewModel.shouldProceedWithGoalFlow(intent)) {
                FlowCoordinator.proceed(this)
            } else {
                viewModel.handleGoalCompletion(intent)
                setResult(IntentConstants.RESULT_SUCCESS)
                finish()
            }
        }
    }

    /*
     * Toolbar options
     */

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The close item is inflated only when a skin is set; without a skin the base menu is used
        // unchanged.
        return if (skin != null) {
            menuInflater.inflate(R.menu.close, menu)
            super.onCreateOptionsMenu(menu)
        } else {
            super.onCreateOptionsMenu(menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }

            // Close and the home arrow both go through onBackPressed, so they behave like the
            // system back key.
            item.itemId == R.id.closeButton -> {
                onBackPressed()
                true
            }

            else -> false
        }
    }
}
