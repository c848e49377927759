package com.garvelin.library.tutorial.specification

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvelin.library.R
import com.garvelin.library.tutorial.GenericFensalorTutorialContent
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.tutorial.event.GenericFensalorTutorialManualSyncState
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.tutorial.event.TutorialError
import com.garvelin.library.tutorial.event.TutorialSearchState
import com.garvelin.library.tutorial.event.TutorialState
import com.garvelin.library.tutorial.specification.screen.BluetoothRequirementsState
import com.garvelin.library.tutorial.specification.screen.DeviceTutorialMetaData
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialDeviceNotFound
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialInstructionSlide
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialSyncFailed
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialSyncScreen
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialSyncSuccessfulScreen
import com.garvelin.library.tutorial.specification.screen.FensalorBluetoothPermissionChecker
import com.garvelin.library.tutorial.specification.screen.rememberBluetoothRequirementsState
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinCloseButton
import com.garvelin.library.ui.compose.GarvelinImage
import com.garvelin.library.ui.compose.GarvelinLoadingDots
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.utilities.PermissionsUtil
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Maps each tutorial state of a Bluetooth GATT blood-glucose meter to its screen. Every user
 * action goes out through tutorialAction.
 */
class GattBgMeterSpecification(
    private val metaData: DeviceTutorialMetaData,
    override val tutorialAction: (TutorialAction) -> Unit,
    private val errorIconPosition: Alignment = Alignment.Center
) : TutorialDeviceSpecification {

    @Composable
    override fun CreateScreen(
        uiState: GenericFensalorTutorialUiState,
        modifier: Modifier
    ) {
        // Crossfade is keyed on the whole tutorialState value, so any change to it, including a
        // new Syncing progress value, goes through the fade. States without a branch render
        // nothing.
        Crossfade(
            targetState = uiState.tutorialState,
            modifier = modifier,
            label = "tutorial state screen"
        ) { tutorialState ->
            when (tutorialState) {

                is TutorialState.Error -> {
                    ErrorScreen(tutorialState.error)
                }

                is TutorialState.Instructions -> {
                    InstructionScreen(
                        uiState.deviceUploaded,
                        uiState.supportsBackgroundSync,
                        uiState.isBackgroundSync,
                        uiState.manualSyncState,
                        onShowSnackar = { snackbarData ->
                            tutorialAction(
                                TutorialAction.ShowSnackar(
                                    snackbarData
                                )
                            )
                        }
                    )
                }

                is TutorialState.Searching -> {
                    // Only DisconnectedManualSync and Scanning have a screen; any other search
                    // state leaves the crossfade slot empty.
                    when (tutorialState.searchState) {
                        TutorialSearchState.DisconnectedManualSync -> {
                            StartManualSyncScreen()
                        }

                        TutorialSearchState.Scanning -> {
                            SearchScreen()
                        }

                        else -> null
                    }
                }

                is TutorialState.Success -> {
                    SuccessScreen(uiState.isBackgroundSync)
                }

                is TutorialState.Syncing -> {
                    val percentProgress = (tutorialState as TutorialState.Syncing).percentProgress
                    SyncScreen(percentProgress)
                }

                is TutorialState.SyncTime -> error(
                    "Not supported by Bluetooth devices, check why get this state"
                )

                else -> null
            }
        }
    }

    /**
     * DeviceError, GenericError and ServerSyncError share the sync-failed screen. DeviceNotFound
     * has its own screen, and any other error renders nothing.
     */
    @Composable
    fun ErrorScreen(error: TutorialError) {
        when (error) {
            is TutorialError.DeviceError,
            is TutorialError.GenericError,
            is TutorialError.ServerSyncError -> {
                GenericFensalorTutorialSyncFailed(
                    metaData = metaData,
                    tutorialAction = tutorialAction,
                    errorIconPosition = errorIconPosition
                )
            }

            is TutorialError.DeviceNotFound -> {
                GenericFensalorTutorialDeviceNotFound(metaData, tutorialAction)
            }

            else -> {}
        }
    }

    @Composable
    fun InstructionScreen(
        deviceUploaded: Boolean,
        supportsBackgroundSync: Boolean,
        isBackgroundSync: Boolean,
        manualSyncState: GenericFensalorTutorialManualSyncState,
        onShowSnackar: (PermissionsUtil.PermissionSnackbarData) -> Unit,
        modifier: Modifier = Modifier
    ) {
        // Remembered across recompositions. The permission checker is composed before the
        // deviceUploaded branch, so it runs on both the pairing and the post-upload screens.
        val bluetoothCheckerState = rememberBluetoothRequirementsState(onShowSnackar)

        FensalorBluetoothPermissionChecker(bluetoothCheckerState)

        // Before upload the pairing instructions are shown. After upload the screen depends on
        // supportsBackgroundSync: it shows the background sync options or the manual sync
        // instructions.
        if (deviceUploaded) {
            Crossfade(
                targetState = supportsBackgroundSync,
                modifier = modifier,
                label = "fade option screen"
            ) {
                if (it) {
                    BackgroundSyncOptionScreen(
                        isBackgroundSync,
                        manualSyncState,
                        metaData,
                        tutorialAction
                    )
                } else {
                    StartManualSyncScreen()
                }
            }
        } else {
            // Re-runs the Bluetooth checks if needed and adds the device once all of them pass.
            val onNext by rememberUpdatedState {
                if (!bluetoothCheckerState.isComplete) {
                    bluetoothCheckerState.refreshChecks()
                }

                // The state is read right after the refresh. AddBluetoothDevice is sent only if it
                // already reads AllChecksComplete; otherwise the tap only re-runs the checks.
                if (bluetoothCheckerState.state == BluetoothRequirementsState.AllChecksComplete) {
                    tutorialAction.invoke(TutorialAction.AddBluetoothDevice)
                }
            }

            GenericFensalorTutorialInstructionSlide(
                metaData,
                metaData.pairTitle,
                metaData.description.syncPairInstruction,
                tutorialAction,
                modifier,
                contentButton = {
                    GarvelinButton(
                        onClick = onNext,
                        modifier = Modifier.fillMaxWidth()
                    ) {}
                }
            )
        }
    }

    @Composable
    fun SearchScreen(modifier: Modifier = Modifier) {
        // Starts false each time this screen enters composition, so the notification area appears
        // 100 ms after every new visit, not only the first.
        var isVisibleNotification by remember { mutableStateOf(false) }
        // Keyed on Unit, so the delay runs once per entry into composition and is cancelled if the
        // screen leaves earlier.
        LaunchedEffect(Unit) {
            delay(100.milliseconds)
            isVisibleNotification = true
        }

        GenericFensalorTutorialContent(
            {},
            modifier,
            {
                GarvelinCloseButton(onClick = {
                    tutorialAction.invoke(TutorialAction.Cancel)
                })
            }
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                GarvelinImage(
                    image = metaData.description.image,
                )

                Spacer(Modifier.height(20.dp))

                GarvelinLoadingDots()
                AnimatedVisibility(
                    visible = isVisibleNotification,
                    modifier = Modifier.padding(top = 20.dp)
                ) {
                }
            }
        }
    }

    @Composable
    fun StartManualSyncScreen(modifier: Modifier = Modifier) {
        GenericFensalorTutorialInstructionSlide(
            metaData,
            gkTextOf(R.string.generic_ble_start_manual_sync),
            metaData.description.manualPairInstruction,
            tutorialAction,
            modifier,
            contentExtra = {})
    }

    @Composable
    fun SuccessScreen(isBackgroundSync: Boolean, modifier: Modifier = Modifier) {
        // Local to this composition. The only way to set it true is the button below, and nothing
        // sets it back. Leaving the Success state and returning starts on the first page again.
        var lastPage by remember { mutableStateOf(false) }

        Crossfade(
            targetState = lastPage,
            modifier = modifier,
            label = "Success screen page"
        ) {
            if (it) {
                // The toggle, Done and Cancel are forwarded to tutorialAction. The switch shows
                // uiState.isBackgroundSync, so it changes only when the state holder updates it.
                BackgroundSync(
                    isBackgroundSync,
                    onSwitchBackgroundSync = {
                        tutorialAction.invoke(
                            TutorialAction.BackgroundSyncToggle
                        )
                    },
                    onDoneWithBackgroundSync = {
                        tutorialAction.invoke(
                            TutorialAction.Done
                        )
                    },
                    onCancel = { tutorialAction.invoke(TutorialAction.Cancel) }
                )
            } else {
                GenericFensalorTutorialSyncSuccessfulScreen(tutorialAction, {
                    GarvelinButton(
                        onClick = {
                            lastPage = true
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {}
                })
            }

        }
    }

    @Composable
    fun SyncScreen(progressInPercent: Int) {
        GenericFensalorTutorialSyncScreen(
            metaData = metaData,
            tutorialAction = tutorialAction,
            percentProgress = progressInPercent
        )
    }
}
