/*
 * Explains connecting to a care team and submits the connection once the user has a date of birth
 * on record. Tapping the connect button reads the stored user; if the date of birth is missing, a
 * dialog and then a date picker collect it, save and sync it, and only then continue to
 * submission. Submission stops with an error dialog when there is no network; otherwise the view
 * model submits and its callback advances the flow coordinator. The view model also drives the
 * progress bar and the button's enabled state, and supplies the bundle and success flag that the
 * checklist interface exposes.
 */
package com.garvelin.logbook.activity.proconnect

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.flows.ProConnectSuccessChecklist
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ProConnectExplanationActivityViewModel
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.DateUtil
import com.garvelin.util.NetworkUtil
import app.preferences.AppPreferences
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel
import com.google.android.material.progressindicator.LinearProgressIndicator

class ProConnectExplanationActivity : LogbookBaseActivity(), ProConnectSuccessChecklist {

    /**
     * Resolved lazily through Koin, so it is first created on first access.
     */
    private val viewModel by viewModel<ProConnectExplanationActivityViewModel>()

    override fun getSkinnableChildren(): List<View> {
        return listOf<View>(findViewById(R.id.toolbar), findViewById(R.id.bConnect))
    }

    /**
     * Read from the view model on every access, not cached in the activity.
     */
    override val bundle: Bundle get() {
        return viewModel.getBundle()
    }

    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)
        setContentView(R.layout.activity_proconnect_explanation)
        // Must follow setContentView, because the skinned views are found with findViewById in the
        // inflated layout.
        readAndApplySkin()

        // Runs before the collectors start, so they observe state that already reflects the
        // launching intent.
        viewModel.setUp(intent)

        setUpToolbarTitle(R.string.add_care_team, isRedesign = isRedesign)

        findViewById<Button>(R.id.bConnect).setOnClickListener {
            checkDobAndSubmit()
        }

        // Collection pauses while the activity is stopped and resumes when it starts again, so
        // views are only updated while visible.
        lifecycleScope.launchWhenStarted {
            viewModel.loadingVisibility.collect {
                findViewById<LinearProgressIndicator>(R.id.progress).visibility = it
            }
        }

        lifecycleScope.launchWhenStarted {
            viewModel.isButtonEnabled.collect {
                findViewById<Button>(R.id.bConnect).isEnabled = it
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        // Returns false even after handling Home.
        return false
    }

    private fun checkDobAndSubmit() {
        val gkUser = AppPreferences.getGKUser(this)
        if (gkUser.dateOfBirthGMT == null) {
            // On Continue, the picker opens at 1 January 1970 because month 0 is January. The
            // chosen date is stored at midnight GMT, and submission only follows a picked date, so
            // Cancel ends the attempt.
            AlertDialog.Builder(this)
                    .setTitle(R.string.enter_your_dob)
                    .setMessage(R.string.proconnect_dob)
                    .setPositiveButton(R.string.continue_text) { _, _ ->
                        DatePickerDialog(activity, R.style.GarvelinDatePickerDialogCustom, { _, year, month, dayOfMonth ->
                            gkUser.dateOfBirthGMT = DateUtil.makeDateGMT(year, month, dayOfMonth, 0, 0)
                            // Save the dob
                            AppPreferences.setGKUserAndServerSync(activity, gkUser)
                            // Dob complete, now do the rest.
                            submitCode()
                        }, 1970, 0, 1).show()
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
        } else {
            // Dob is present, proceed with the submission process.
            submitCode()
        }
    }

    private fun submitCode() {
        // Checked here, after the date of birth step, so a newly picked date is already saved even
        // when submission stops.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.unable_to_proconnect_no_internet)
                    .setNeutralButton(R.string.ok, null)
                    .show()

            return
        }

        // The flow only advances from inside this callback, and the view model decides when to
        // call it.
        viewModel.submitCode(this) {
            FlowCoordinator.proceed(this)
        }
    }

    /**
     * Delegates to the view model, so the result is computed each time it is read.
     */
    override val isSuccess: Boolean get() = viewModel.isSuccess()
}
