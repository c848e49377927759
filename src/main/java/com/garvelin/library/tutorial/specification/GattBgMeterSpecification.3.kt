package com.garvelin.library.tutorial.specification

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.garvelin.library.R
import com.garvelin.library.tutorial.GenericFensalorTutorial
import com.garvelin.library.tutorial.GenericFensalorTutorialContent
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.tutorial.event.GenericFensalorTutorialManualSyncState
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.tutorial.specification.screen.BackgroundSyncToggleRow
import com.garvelin.library.tutorial.specification.screen.DeviceTutorialMetaData
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinButtonVariant
import com.garvelin.library.ui.compose.GarvelinCloseButton
import com.garvelin.library.ui.compose.GarvelinImage
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

/**
 * Takes plain callbacks instead of TutorialAction and has no manual sync button or device image,
 * unlike BackgroundSyncOptionScreen.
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
            GarvelinText(text = gkTextOf(R.string.background_sync, useCache = true))
        },
        modifier = modifier,
        closeButton = {
            GarvelinCloseButton(onClose)
        },
        controlButtons = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BackgroundSyncToggleRow(isBackgroundSync, onBackgroundCheck)
                GarvelinButton(
                    onClick = onDone,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    GarvelinText(text = gkTextOf(R.string.done, useCache = true))
                }
            }
        },
        content = {
            GarvelinText(text = gkTextOf(R.string.background_sync_desc_v2, useCache = true))
        },
    )
}

/**
 * Every button here goes through tutorialAction: close sends Cancel, the toggle sends
 * BackgroundSyncToggle, and Done sends Done.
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
            GarvelinText(text = gkTextOf(R.string.background_sync, useCache = true))
        },
        modifier = modifier,
        closeButton = {
            GarvelinCloseButton(onClick = { tutorialAction(TutorialAction.Cancel) })
        },
        controlButtons = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The toggle only emits BackgroundSyncToggle and never flips its own state; the
                // switch changes only when the caller passes a new isBackgroundSync back in.
                BackgroundSyncToggleRow(
                    isActive = isBackgroundSync,
                    handleBackgroundSync = { tutorialAction(TutorialAction.BackgroundSyncToggle) },
                )
                // Both buttons take weight 1f, so they split the row width equally after the 8dp
                // gap, whatever their label lengths.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(
                        8.dp,
                    ),
                    verticalAlignment = Alignment.Top,
                ) {
                    ManualSyncButton(
                        manualSyncState = manualSyncState,
                        tutorialAction = tutorialAction,
                        modifier = Modifier.weight(1f),
                    )
                    GarvelinButton(
                        onClick = { tutorialAction(TutorialAction.Done) },
                        modifier = Modifier.weight(1f),
                    ) {
                        GarvelinText(text = gkTextOf(R.string.done, useCache = true))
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
                // Crop fills the image bounds and may trim the edges of the device image instead
                // of letterboxing it.
                GarvelinImage(
                    image = metaData.description.image,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    contentScale = ContentScale.Crop,
                )
                GarvelinText(
                    text = gkTextOf(
                        R.string.background_sync_desc_v2,
                        useCache = true,
                    ),
                    color = GarvelinTheme.colorTheme.secondaryText,
                )
            }
        },
    )
}

@Composable
@Preview
private fun BackgroundSyncPreview() {
    GarvelinTheme {
    }
}

/**
 * Excluded from the Jacoco coverage report.
 */
@ExcludeFromJacocoGeneratedReport
@Composable
@Preview
private fun GattBgMeterSpecificationPreview(uiState: GenericFensalorTutorialUiState) {
    GarvelinTheme {
        GenericFensalorTutorial(uiState, onTutorialEvent = { })
    }
}

/**
 * Only the BusySyncing, Connected and Disconnected states draw a button; any other state leaves
 * this slot empty.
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
            // Disabled with a no-op click while BusySyncing, so a second ManualSync cannot be sent
            // while one is running.
            GarvelinButton(
                onClick = { },
                modifier = Modifier.fillMaxWidth(),
                variant = GarvelinButtonVariant.Secondary(),
                enabled = false,
            ) {
                GarvelinText(text = gkTextOf(R.string.synchronizing))
            }
        } else if (targetManualSyncState == GenericFensalorTutorialManualSyncState.Connected) {
            // Connected and Disconnected both send ManualSync; only the label differs.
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
