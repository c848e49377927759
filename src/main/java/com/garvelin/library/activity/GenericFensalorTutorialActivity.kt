/*
 * Hosts the fensalor tutorial as a Compose screen and turns the screen's TutorialAction callbacks
 * into view model calls or a finished activity. The view model is injected through Koin and owns
 * the state and the work, while the activity only collects its uiState and reacts. Cancel and Done
 * are the only actions that close the activity, with RESULT_CANCELED and RESULT_OK respectively.
 */
package com.garvelin.library.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.viewmodel.GenericFensalorTutorialViewModel
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.koin.androidx.viewmodel.ext.android.viewModel

class GenericFensalorTutorialActivity : GarvelinBaseActivity() {

    private val viewModel: GenericFensalorTutorialViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContent, so the support check has started before the first frame collects
        // uiState.
        viewModel.checkDeviceSupported(this)

        setContent {
            GarvelinTheme {
                // collectAsStateWithLifecycle stops collecting while the activity is below
                // STARTED, and each new state recomposes the screen.
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                GenericFensalorTutorialScreen(uiState, Modifier.fillMaxSize()) { action ->
                    when (action) {
                        is TutorialAction.Cancel -> {
                            viewModel.cancel()
                            // The result must be set before finish for the caller to receive it.
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        }
                        is TutorialAction.TryAgain -> viewModel.retry()
                        is TutorialAction.AddBluetoothDevice -> viewModel.addBluetoothDevice()
                        is TutorialAction.Done -> {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                        is TutorialAction.BackgroundSyncToggle -> viewModel.toggleBackgroundSync()
                        is TutorialAction.ShowSnackar -> viewModel.showSnackbar(action.permissionSnackbarData)
                        is TutorialAction.AddUsbDevice -> viewModel.initiateAddUsbDevice()
                        is TutorialAction.Instructions -> viewModel.goToInstructions()
                        is TutorialAction.SyncTime -> viewModel.saveAutoSyncTimeAndAddDevice(action.autoSyncTime)
                        is TutorialAction.ManualSync -> viewModel.manualSync()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // isFinishing is false when the activity is recreated for a configuration change, so the
        // retained view model's work is cancelled only on a real exit; this also runs after the
        // Cancel and Done actions call finish.
        if (isFinishing) {
            viewModel.cancel()
        }
        super.onDestroy()
    }

    val currentDevice: SyncDeviceType
        get() = viewModel.syncDeviceType

    companion object {

        /**
         * Builds the launch intent; guid may be null, and the extra keys must match whatever reads
         * them back.
         */
        fun createIntent(context: Context, syncDeviceType: SyncDeviceType, guid: String?): Intent =
            Intent(context, GenericFensalorTutorialActivity::class.java).apply {
                putExtra("sync_device_type", syncDeviceType)
                putExtra("guid", guid)
            }
    }
}
