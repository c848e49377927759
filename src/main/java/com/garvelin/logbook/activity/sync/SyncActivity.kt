/*
 * Hosts a SyncFragment in portrait, built with arguments the view model reads from the launching
 * intent. When an activity it started returns, the result is either passed back to this activity's
 * own caller before it closes, or, for a cancelled sync tutorial or a successful BLE meter result,
 * the screen ends by back navigation, by advancing the onboarding flow, or by finishing.
 */
package com.garvelin.logbook.activity.sync

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.fragment.SyncFragment
import com.garvelin.logbook.utility.instantiateFragment
import com.garvelin.logbook.viewmodel.sync.SyncActivityViewModel
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.IntentConstants
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class SyncActivity : LogbookBaseActivity() {

    private val viewModel by viewModel<SyncActivityViewModel>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The launching intent must carry a SyncDeviceType under "sync_device_type", because the
        // non-null cast runs before any branch and would throw on every result otherwise.
        val syncDeviceType = intent.extras?.getSerializable("sync_device_type") as SyncDeviceType
        // These codes are forwarded unchanged, with their data, so the caller handles them and
        // this activity just closes.
        if (resultCode == IntentConstants.RESULT_GO_TO_HOME ||
                resultCode == 203 ||
                resultCode == IntentConstants.RESULT_REMOVE_PAIRING ||
                resultCode == IntentConstants.RESULT_PAIR_AGAIN) {
            setResult(resultCode, data)
            finish()
        } else if ((requestCode == IntentConstants.REQUEST_SYNC_TUTORIAL && resultCode == Activity.RESULT_CANCELED) ||
                (resultCode == RESULT_OK && syncDeviceType.isBleMeter)) {
            // The redesign path leaves through back navigation, while the older path advances the
            // onboarding flow or finishes, depending on how the view model was set up.
            if (isRedesign) {
                onBackPressed()
            } else {
                if (viewModel.isOnboardingFlow) {
                    FlowCoordinator.proceed(this)
                } else {
                    finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync)
        readAndApplySkin()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // This must run before getFragmentArguments below, since those arguments come from state
        // the view model reads from the intent.
        viewModel.setUp(intent)
        val fragment = instantiateFragment(this, SyncFragment::class.java)
        // If instantiateFragment returns null, no fragment is attached and the content area stays
        // empty.
        fragment?.apply {
            arguments = viewModel.getFragmentArguments()
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.content, this)
                .commit()
        }
    }
}
