/*
 * Asks the view model to e-mail the uploader instructions, then switches the screen to a sent
 * state, and on a second button press marks a sync goal as complete before leaving. onCreate binds
 * the views and hands the launch intent to the view model. It then observes the view model's
 * action stream to show error dialogs or the success layout. A network receiver lives only between
 * onResume and onPause and retries the send when connectivity returns while the no-connection
 * dialog is open. Every exit goes through finishActivity, which advances the enrollment flow or
 * goes back.
 */
package com.garvelin.logbook.activity.sync

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.model.activity.sync.UploaderActivityActions
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.sync.UploaderActivityViewModel
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.NetworkUtil
import com.garvelin.util.StringUtility

import flow.FlowCoordinator

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Lets the user request the uploader instructions by e-mail and confirms when they were sent.
 */
@Suppress("ConvertLambdaToReference")
class UploaderActivity : LogbookBaseActivity() {

    private val viewModel: UploaderActivityViewModel by viewModel()

    private lateinit var uploaderTitle: GarvelinTextView
    private lateinit var checkImageView: ImageView
    private lateinit var uploaderInstructions: GarvelinTextView
    private lateinit var mainBtn: GarvelinButton

    private lateinit var networkChanged: NetworkStateChangedReceiver
    /**
     * Holds only the no-internet dialog; the generic error dialog is never stored, so the network
     * receiver can retry only for the no-connection case.
     */
    private var connectionDialog: AlertDialog? = null

    override fun getSkinnableChildren(): List<View> {
        return listOf<View>(findViewById(R.id.toolbar), findViewById(R.id.mainBtn))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_uploader)

        uploaderTitle = findViewById(R.id.uploaderTitle)
        checkImageView = findViewById(R.id.checkImageView)
        uploaderInstructions = findViewById(R.id.uploaderInstructions)
        mainBtn = findViewById(R.id.mainBtn)

        // The back arrow appears only when the intent carries a "skin" extra;
        // adjustUiAfterEmailSent later replaces this title and the back-button choice.
        setUpToolbarTitle(
            titleId = R.string.garvelin_uploader,
            showBackButton = intent.getSerializableExtra("skin") != null
        )

        readAndApplySkin()

        viewModel.intent = intent
        viewModel.logActivityStart()
        uploaderInstructions.text = viewModel.instructionsText

        // Retry sending once the connection is back while the no-connection dialog is shown
        networkChanged = NetworkStateChangedReceiver {
            if (NetworkUtil.isNetworkAvailable(this@UploaderActivity)) {
                // A connectivity change while no dialog is showing does nothing. Dismissing first
                // also makes a repeated broadcast find isShowing false, so one reconnect triggers
                // one retry.
                if (connectionDialog?.isShowing == true) {
                    connectionDialog?.dismiss()
                    viewModel.sendEmail()
                }
            }
        }

        viewModel.action.observe(this) { action ->
            when (action) {
                UploaderActivityActions.NoInternetConnection -> {
                    // Each NoInternetConnection action overwrites the stored reference, so the
                    // receiver only sees the most recent dialog.
                    connectionDialog = SupportUtility.showTryAgainContactSupportDialog(
                        this@UploaderActivity,
                        R.string.no_internet_connection,
                        R.string.garvelin_will_automatically_try_again,
                        false
                    ) {
                        viewModel.sendEmail()
                    }
                }
                UploaderActivityActions.CallError -> {
                    SupportUtility.showTryAgainContactSupportDialog(
                        this@UploaderActivity,
                        R.string.error,
                        R.string.something_went_wrong_contact_support,
                        true
                    ) {
                        viewModel.sendEmail()
                    }
                }
                UploaderActivityActions.Success -> {
                    adjustUiAfterEmailSent()
                }
            }
        }

        // Turns the hereInstructionsText part of the instructions into a link that logs the click
        // and opens uploaderSupportUri with ACTION_VIEW.
        val hereClickableText =
            StringUtility.ClickableSpanWrapper(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    viewModel.logInstructionsLinkClick()
                    startActivity(Intent(Intent.ACTION_VIEW, viewModel.uploaderSupportUri))
                }

                override fun updateDrawState(ds: TextPaint) {
                    // The default link styling is applied first, and then only its color is
                    // replaced with the view model's linkColor.
                    super.updateDrawState(ds)
                    ds.color = ContextCompat.getColor(activity, viewModel.linkColor)
                }
            }, viewModel.hereInstructionsText)

        StringUtility.addClickableSpans(uploaderInstructions, hereClickableText)

        mainBtn.setOnClickListener {
            // The same button has two roles: before the e-mail is sent it requests the send, and
            // once emailSent is true it completes the goal and exits.
            if (viewModel.emailSent) {
                val deviceType = viewModel.syncDeviceType
                // A "source" extra equal to "goal" gives GOAL; any other value, a missing extra or
                // null extras gives AUTO_COMPLETE.
                val goalCompletionSource = if (intent.extras?.getString("source") == "goal")
                    GKGoal.GoalCompletionSource.GOAL
                else
                    GKGoal.GoalCompletionSource.AUTO_COMPLETE
                // A null syncDeviceType falls back to the glucose-device goal. The two calls take
                // the timestamp and the isExisting flag in opposite orders.
                if (deviceType != null) {
                    GoalsUtil.markSyncDeviceGoalAsComplete(
                        this,
                        deviceType,
                        goalCompletionSource,
                        goalStartTimestamp,
                        goalType?.isExisting == true
                    )
                } else {
                    GoalsUtil.markSyncGlucoseDeviceAsCompleted(
                        this,
                        goalCompletionSource,
                        goalType?.isExisting == true,
                        goalStartTimestamp
                    )
                }

                finishActivity()
            } else {
                viewModel.sendEmail()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        (skin as? GarvelinSkin)?.let {
            val menuId = it.menuId
            menuInflater.inflate(menuId, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both the toolbar home arrow and the close button exit through finishActivity. Other
        // items return false and stay unhandled.
        return when (item.itemId) {
            android.R.id.home -> {
                finishActivity()
                true
            }
            R.id.closeButton -> {
                finishActivity()
                true
            }
            else ->
                false
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here matches the registration in onResume, so retries happen only while
        // the screen is in the foreground.
        unregisterReceiver(networkChanged)
    }

    override fun onResume() {
        super.onResume()
        // The receiver listens for the custom "networkChangeAction" broadcast and is re-registered
        // on every resume.
        ContextCompat.registerReceiver(
            this,
            networkChanged,
            IntentFilter("networkChangeAction"),
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    private fun finishActivity() {
        // During enrollment the flow coordinator moves on to the next step instead of popping back
        // to the previous screen.
        if (viewModel.isEnrollment) {
            FlowCoordinator.proceed(this)
        } else {
            onBackPressed()
        }
    }

    /**
     * Switches to the confirmation state: the button reads "done", the instructions are hidden and
     * the check image is shown. The toolbar back arrow is kept only in the redesign.
     */
    private fun adjustUiAfterEmailSent() {
        mainBtn.text = getString(R.string.done)
        uploaderTitle.text = getString(R.string.garvelin_uploader_instructions_sent)
        setUpToolbarTitle(R.string.garvelin_uploader_success, showBackButton = isRedesign)
        uploaderInstructions.visibility = View.GONE
        checkImageView.visibility = View.VISIBLE
    }
}
