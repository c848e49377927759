/*
 * Maps the tutorial states of a Bluetooth meter to Compose screens, covering pairing, scanning,
 * the choice between manual and background sync, sync progress and a two-page success flow.
 * CreateScreen crossfades on uiState.tutorialState and passes fields such as deviceUploaded,
 * supportsBackgroundSync, isBackgroundSync and manualSyncState into the matching screen. Every tap
 * leaves as a TutorialAction through tutorialAction. Before a device is added, InstructionScreen
 * lets the Next tap through only once a remembered Bluetooth requirements state reports all checks
 * complete, and it reports problems as snackbar requests. The only local state is the delayed
 * notice flag in SearchScreen and the page flag in SuccessScreen, both held with remember.
 */
package com.garvelin.library.tutorial.specification

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.garvelin.library.R
import com.garvelin.library.tutorial.GenericFensalorTutorial
import com.garvelin.library.tutorial.GenericFensalorTutorialContent
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.tutorial.event.GenericFensalorTutorialManualSyncState
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.tutorial.event.TutorialError
import com.garvelin.library.tutorial.event.TutorialSearchState
import com.garvelin.library.tutorial.event.TutorialState
import com.garvelin.library.tutorial.specification.screen.BackgroundSyncToggleRow
import com.garvelin.library.tutorial.specification.screen.BluetoothRequirementsState
import com.garvelin.library.tutorial.specification.screen.DeviceTutorialMetaData
import com.garvelin.library.tutorial.specification.screen.FensalorBluetoothPermissionChecker
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialDeviceNotFound
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialInstructionSlide
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialSyncFailed
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialSyncScreen
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialSyncSuccessfulScreen
import com.garvelin.library.tutorial.specification.screen.rememberBluetoothRequirementsState
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinButtonVariant
import com.garvelin.library.ui.compose.GarvelinCloseButton
import com.garvelin.library.ui.compose.GarvelinImage
import com.garvelin.library.ui.compose.GarvelinLoadingDots
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport
import com.garvelin.library.utilities.PermissionsUtil
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

private val backgroundSyncTitle: @Composable () -> Unit = {
    GarvelinText(gkTextOf(R.string.background_sync))
}

private val doneLabel: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.done))
}

private val deviceBusySyncingLabel: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.device_busy_syncing))
}

private val manualSyncLabel: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.manual_sync))
}

/**
 * This shows the same text as manualSyncLabel, but it is a separate object, so either can change
 * without affecting the other.
 */
private val otherManualSyncLabel: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.manual_sync))
}

private val otherBackgroundSyncTitle: @Composable () -> Unit = {
    GarvelinText(gkTextOf(R.string.background_sync))
}

private val otherDoneLabel: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.done))
}

/**
 * The BoxScope receiver lets this column fill a Box slot and centre itself there. Arrangement.Top
 * keeps the centred warning text at the top of that area and not vertically centred.
 */
private val batteryWarningContent: @Composable BoxScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxSize().align(Alignment.Center),
        verticalArrangement = Arrangement.Top,
        content = {
            GarvelinText(
                gkTextOf(R.string.generic_ble_background_syncing_battery_warning),
                color = GarvelinTheme.colorTheme.secondaryText,
                textAlign = TextAlign.Center,
            )
        }
    )
}

class GattBgMeterSpecification(
    private val metaData: DeviceTutorialMetaData,
    override val tutorialAction: (TutorialAction) -> Unit,
    private val errorIconPosition: Alignment = Alignment.Center
) : TutorialDeviceSpecification {

    /**
     * The crossfade lambda receives the state being drawn, which during a fade may be the outgoing
     * one. Each branch therefore reads its own data from tutorialState, while flags such as
     * deviceUploaded come from the current uiState. A SyncTime state makes error() throw an
     * IllegalStateException during composition.
     */
    @Composable
    override fun CreateScreen(
        uiState: GenericFensalorTutorialUiState,
        modifier: Modifier
    ) {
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
                    // Snackbar data produced by the Bluetooth checks is wrapped in
                    // TutorialAction.ShowSnackar. The owner of tutorialAction is then the one that
                    // displays it.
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
                    // Searching branches on its sub-state. DisconnectedManualSync shows the manual
                    // sync prompt, Scanning shows the searching screen, and any other sub-state
                    // renders nothing.
                    when (tutorialState.state) {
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
                    // isBackgroundSync sets the toggle shown on the second success page. The
                    // toggle only reports taps, so this value must change in uiState for the
                    // toggle to flip.
                    SuccessScreen(uiState.isBackgroundSync)
                }

                is TutorialState.Syncing -> {
                    // The progress value travels unchanged from the Syncing state to the shared
                    // sync screen.
                    val percentProgress = tutorialState.percentProgress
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
     * Device, generic and server-sync errors share one failure screen, which uses
     * errorIconPosition (Center unless the constructor is given another Alignment). DeviceNotFound
     * gets its own screen, and any other error type draws nothing.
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

    /**
     * Pairing step for Bluetooth devices. Once the device is uploaded, it crossfades between the
     * background-sync option page and the manual sync prompt according to supportsBackgroundSync.
     * Before upload, it shows the pairing slide whose Next button is gated by the Bluetooth
     * requirements checks.
     */
    @Composable
    fun InstructionScreen(
        deviceUploaded: Boolean,
        supportsBackgroundSync: Boolean,
        isBackgroundSync: Boolean,
        manualSyncState: GenericFensalorTutorialManualSyncState,
        onShowSnackar: (PermissionsUtil.PermissionSnackbarData) -> Unit,
        modifier: Modifier = Modifier
    ) {
        // The requirements state is remembered across recompositions and reports problems through
        // onShowSnackar. It is created before the branch on deviceUploaded, so both paths share
        // one instance.
        val bluetoothCheckerState = rememberBluetoothRequirementsState(onShowSnackar)

        // The checker is composed on every path, whether or not the device is uploaded. Its checks
        // therefore keep running while any instruction page is shown.
        FensalorBluetoothPermissionChecker(bluetoothCheckerState)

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
                // A check set that has not finished is refreshed first. Completion alone is not
                // enough, because only the AllChecksComplete state lets the tap add the device.
                if (!bluetoothCheckerState.isComplete) {
                    bluetoothCheckerState.refreshChecks()
                }

                // The state is read again after refreshChecks. If the refresh completes
                // synchronously, the device is added on this same tap; otherwise nothing is added
                // until Next is tapped again with all checks passed.
                if (bluetoothCheckerState.state == BluetoothRequirementsState.AllChecksComplete) {
                    tutorialAction.invoke(TutorialAction.AddBluetoothDevice)
                }
            }

            // Positional arguments supply the metadata, the pairing title, the pair instruction,
            // the action callback and the modifier. Only the footer, holding the gated Next
            // button, is passed by name.
            GenericFensalorTutorialInstructionSlide(
                metaData,
                metaData.pairTitle,
                metaData.description.syncPairInstruction,
                tutorialAction,
                modifier,
                footerContent = {
                    GarvelinButton(
                        onClick = onNext,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        GarvelinText(gkTextOf(R.string.next))
                    }
                }
            )
        }
    }

    /**
     * The pair notification warning slides in 100 ms after the screen enters composition.
     * LaunchedEffect(Unit) runs once per entry, and leaving the screen cancels the pending delay.
     * Because the flag is remembered per entry, coming back resets it to false and replays the
     * delay.
     */
    @Composable
    fun SearchScreen(modifier: Modifier = Modifier) {
        var isVisibleNotification by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            delay(100.milliseconds)
            isVisibleNotification = true
        }

        // Positional arguments give the title, the modifier and a close icon that sends Cancel.
        // The trailing lambda is the body content.
        GenericFensalorTutorialContent(
            {
                GarvelinText(gkTextOf(R.string.searching))
            },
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

                // The loading dots show under the device image while scanning, with the warning
                // text appearing below them once the flag turns true.
                GarvelinLoadingDots()
                AnimatedVisibility(
                    visible = isVisibleNotification,
                    modifier = Modifier.padding(top = 20.dp)
                ) {
                    GarvelinText(
                        gkTextOf(R.string.pair_notification_warning),
                        color = GarvelinTheme.colorTheme.secondaryText,
                        style = GarvelinTheme.typography.headlineSmall,
                    )
                }
            }
        }
    }

    /**
     * Prompts the user to start a sync on the meter, using the manual pair instruction from
     * metaData as the body. Beyond the texts, only loaderContent is supplied, so this screen shows
     * 20 dp of space and loading dots and offers no action of its own besides what the shared
     * slide provides.
     */
    @Composable
    fun StartManualSyncScreen(modifier: Modifier = Modifier) {
        GenericFensalorTutorialInstructionSlide(
            metaData,
            gkTextOf(R.string.generic_ble_start_manual_sync),
            metaData.description.manualPairInstruction,
            tutorialAction,
            modifier,
            loaderContent = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = {
                        Spacer(modifier = Modifier.height(20.dp))
                        GarvelinLoadingDots()
                    }
                )
            })
    }

    /**
     * Two pages share this screen. lastPage starts false and shows the success page, and its Next
     * button flips the flag so the crossfade moves to the background sync page. That page sends
     * BackgroundSyncToggle, Done or Cancel. The flag is remembered, so leaving and re-entering
     * composition starts again on the first page.
     */
    @Composable
    fun SuccessScreen(isBackgroundSync: Boolean, modifier: Modifier = Modifier) {
        var lastPage by remember { mutableStateOf(false) }

        Crossfade(
            targetState = lastPage,
            modifier = modifier,
            label = "Success screen page"
        ) {
            if (it) {
                BackgroundSync(
                    isBackgroundSync,
                    onBackgroundCheck = {
                        tutorialAction.invoke(
                            TutorialAction.BackgroundSyncToggle
                        )
                    },
                    onDone = {
                        tutorialAction.invoke(
                            TutorialAction.Done
                        )
                    },
                    onClose = { tutorialAction.invoke(TutorialAction.Cancel) }
                )
            } else {
                GenericFensalorTutorialSyncSuccessfulScreen(tutorialAction, {
                    GarvelinButton(
                        onClick = {
                            lastPage = true
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        GarvelinText(gkTextOf(R.string.next))
                    }
                })
            }

        }
    }

    /**
     * Forwards the metadata, the callback and progressInPercent unchanged to the shared sync
     * screen.
     */
    @Composable
    fun SyncScreen(progressInPercent: Int) {
        GenericFensalorTutorialSyncScreen(
            metaData = metaData,
            tutorialAction = tutorialAction,
            progressInPercent = progressInPercent
        )
    }
}

/**
 * A stateless background sync page. The toggle row shows isBackgroundSync and only reports taps
 * through onBackgroundCheck, so the displayed value changes when the caller passes a new value.
 * Done and the close button call onDone and onClose.
 */
@Composable
internal fun BackgroundSync(
    isBackgroundSync: Boolean,
    onBackgroundCheck: () -> Unit,
    onDone: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    GenericFensalorTutorialContent(
        {
            GarvelinText(text = gkTextOf(R.string.background_sync))
        },
        modifier = modifier,
        closeIcon = {
            GarvelinCloseButton(onClose)
        },
        footerContent = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The toggle row sits above a full-width Done button in a top-aligned footer
                // column.
                BackgroundSyncToggleRow(isBackgroundSync, onBackgroundCheck)
                GarvelinButton(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    GarvelinText(text = gkTextOf(R.string.done))
                }
            }
        },
        content = {
            GarvelinText(text = gkTextOf(R.string.background_sync_desc_v2))
        },
    )
}

/**
 * Option page shown after upload when background sync is supported. The footer stacks the toggle
 * row over a row in which the manual sync button and Done share the width. Every interaction goes
 * out through tutorialAction: BackgroundSyncToggle, ManualSync, Done or Cancel.
 */
@Composable
fun BackgroundSyncOptionScreen(
    isBackgroundSync: Boolean,
    manualSyncState: GenericFensalorTutorialManualSyncState,
    metaData: DeviceTutorialMetaData,
    tutorialAction: (TutorialAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    GenericFensalorTutorialContent(
        {
            GarvelinText(text = gkTextOf(R.string.background_sync))
        },
        modifier = modifier,
        closeIcon = {
            GarvelinCloseButton(onClick = { tutorialAction(TutorialAction.Cancel) })
        },
        footerContent = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BackgroundSyncToggleRow(
                    isBackgroundSync = isBackgroundSync,
                    onBackgroundCheck = { tutorialAction(TutorialAction.BackgroundSyncToggle) },
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(
                        8.dp,
                    ),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The RowScope weight is passed as ManualSyncButton's modifier, which applies
                    // it to its Crossfade. Each button variant then fills half of the row next to
                    // Done.
                    ManualSyncButton(
                        manualSyncState = manualSyncState,
                        tutorialAction = tutorialAction,
                        modifier = Modifier.weight(1f),
                    )
                    GarvelinButton(
                        onClick = { tutorialAction(TutorialAction.Done) },
                        modifier = Modifier.weight(1f),
                    ) {
                        GarvelinText(text = gkTextOf(R.string.done))
                    }
                }
            }
        },
        content = {
            Column(
                modifier = Modifier.fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The device image is centred in the column, and ContentScale.Crop fills its
                // bounds by cropping instead of letterboxing.
                GarvelinImage(
                    image = metaData.description.image,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    contentScale = ContentScale.Crop,
                )
                GarvelinText(
                    text = gkTextOf(
                        R.string.background_sync_desc_v2,
                    ),
                    color = GarvelinTheme.colorTheme.secondaryText,
                )
            }
        },
    )
}

/**
 * Previews the background sync page with the toggle on and no-op callbacks.
 */
@Composable
@Preview
private fun BackgroundSyncPreview() {
    GarvelinTheme {
        BackgroundSync(
            true,
            { },
            { },
            { }
        )
    }
}

/**
 * Renders the full generic tutorial for a supplied UI state, with an action handler that ignores
 * every action.
 */
@ExcludeFromJacocoGeneratedReport
@Composable
@Preview
private fun GattBgMeterSpecificationPreview(uiState: GenericFensalorTutorialUiState) {
    GarvelinTheme {
        GenericFensalorTutorial(uiState, onAction = { })
    }
}

/**
 * Picks the button for the manual sync state. BusySyncing gives a disabled "synchronizing" button,
 * Connected and Disconnected each give a button that sends ManualSync with a different label, and
 * any other state draws nothing inside the crossfade.
 */
@Composable
private fun ManualSyncButton(
    manualSyncState: GenericFensalorTutorialManualSyncState,
    tutorialAction: (TutorialAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fades between the button variants as the sync state changes
    Crossfade(
        targetState = manualSyncState,
        modifier = modifier,
        label = "Manual sync state",
    ) { targetManualSyncState ->
        if (targetManualSyncState == GenericFensalorTutorialManualSyncState.BusySyncing) {
            // enabled = false together with an empty onClick means taps during a running sync send
            // no action.
            GarvelinButton(
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
                variant = GarvelinButtonVariant.Secondary(),
                enabled = false,
            ) {
                GarvelinText(text = gkTextOf(R.string.synchronizing))
            }
        } else if (targetManualSyncState == GenericFensalorTutorialManualSyncState.Connected) {
            // Connected and Disconnected both send TutorialAction.ManualSync. Only the label text
            // differs between the two.
            GarvelinButton(
                onClick = { tutorialAction(TutorialAction.ManualSync) },
                modifier = Modifier.fillMaxWidth(),
                variant = GarvelinButtonVariant.Secondary(),
            ) {
                GarvelinText(text = gkTextOf(R.string.dialog_sync_device_now))
            }
        } else if (targetManualSyncState == GenericFensalorTutorialManualSyncState.Disconnected) {
            GarvelinButton(
                onClick = { tutorialAction(TutorialAction.ManualSync) },
                modifier = Modifier.fillMaxWidth(),
                variant = GarvelinButtonVariant.Secondary(),
            ) {
                GarvelinText(text = gkTextOf(R.string.sync_device))
            }
        }
    }
}
