/*
 * Screen where a code is typed into an input the view model binds and owns, with a continue button
 * that is enabled only while the view model's canProceed flow says so. Pressing continue hands
 * control to FlowCoordinator, which reads the code through codeBundle. The view model is set up
 * from the launching intent before the input is bound and before any exception it holds is shown
 * as a dialog.
 */
package com.garvelin.logbook.activity.proconnect

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.garvelin.library.servertasks.proconnect.GKProConnectTask
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.flows.ProconnectCodeChecklist
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ProConnectCodeActivityViewModel
import com.garvelin.ui.utils.isRedesign

import flow.FlowCoordinator

import org.koin.androidx.viewmodel.ext.android.viewModel

class ProConnectCodeActivity : LogbookBaseActivity(), ProconnectCodeChecklist {
    private val viewModel: ProConnectCodeActivityViewModel by viewModel()

    companion object {
        private const val SUPPORT_URL = "https://support.example/hc/articles/13012350670099"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_proconnect_code)
        readAndApplySkin()

        setUpToolbarTitle(
            R.string.add_care_team, isRedesign = isRedesign
        )

        // Keep the continue button's enabled state in sync with the view model
        lifecycleScope.launchWhenStarted {
            // Collection runs only while the activity is at least started, and the button is
            // looked up again on each emission.
            viewModel.canProceed.collect { enabled -> findViewById<Button>(R.id.bContinue).isEnabled = enabled }
        }
        viewModel.setUp(intent)
        findViewById<Button>(R.id.bContinue).setOnClickListener { FlowCoordinator.proceed(this) }
        viewModel.bindCodeInput(findViewById<EditText>(R.id.inputCode))
        showDialogIfNecessary(viewModel.exception)
    }

    /**
     * Computed by the view model on every read, so it reflects the current input.
     */
    override val codeBundle: Bundle
        get() = viewModel.getCodeBundle()

    /**
     * Home triggers back navigation, but every branch, home included, returns false, so the item
     * is always reported as unhandled.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            false
        }
        else -> false
    }

    /**
     * Only the two listed exception types show a dialog, and the invalid-code one also offers
     * opening the support article in a viewer. A null or any other exception does nothing.
     */
    private fun showDialogIfNecessary(e: Exception?) = when (e) {
        is GKProConnectTask.ConflictException -> AlertDialog.Builder(activity)
            .setTitle(R.string.proconnect_failed)
            .setMessage(R.string.you_cannot_proconnect_site)
            .setPositiveButton(R.string.ok, null)
            .show()
        is GKProConnectTask.InvalidCodeException -> AlertDialog.Builder(activity)
            .setTitle(R.string.proconnect_failed)
            .setMessage(R.string.this_pronnect_code_not_valid)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.read_more) { _, _ ->
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL))
                )
            }
            .show()

        else -> {}
    }

    /**
     * The toolbar and continue button are the views returned for skinning.
     */
    override fun getSkinnableChildren(): List<View> = listOf<View>(findViewById(R.id.toolbar), findViewById(R.id.bContinue))
}
