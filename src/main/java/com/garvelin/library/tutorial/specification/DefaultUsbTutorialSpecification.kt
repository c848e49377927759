/*
 * Maps each tutorial state of a USB device pairing flow to a Compose screen, and turns button taps
 * into TutorialAction values passed to the injected tutorialAction callback. CreateScreen is the
 * entry point. It crossfades on uiState.tutorialState and hands each state to one screen function,
 * which fills a shared tutorial composable with the device metaData. The class keeps no mutable
 * state of its own. Every user choice leaves through tutorialAction, so the owner of that callback
 * decides the next state and triggers recomposition. The file also declares composable text
 * lambdas and a preview that renders the generic tutorial.
 */
package com.garvelin.library.tutorial.specification

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvelin.library.R
import com.garvelin.library.tutorial.GenericFensalorTutorial
import com.garvelin.library.tutorial.GenericFensalorTutorialContent
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.tutorial.event.TutorialError
import com.garvelin.library.tutorial.event.TutorialState
import com.garvelin.library.tutorial.specification.screen.DeviceTutorialMetaData
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialDeviceNotFound
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialInstructionSlide
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialSyncFailed
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialSyncScreen
import com.garvelin.library.tutorial.specification.screen.GenericFensalorTutorialSyncSuccessfulScreen
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinButtonVariant
import com.garvelin.library.ui.compose.GarvelinCloseButton
import com.garvelin.library.ui.compose.GarvelinImage
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkImageOf
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

private val autoMeterTimeTitle: @Composable () -> Unit = {
    GarvelinText(gkTextOf(R.string.auto_meter_time_title))
}

/**
 * The RowScope receiver lets these labels fill Row-based slots such as button content;
 * autoMeterTimeTitle has no receiver, so it fits any slot.
 */
private val notNowLabel: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.not_now))
}

private val setTimeLabel: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.set_time))
}

private val nextLabel: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.next))
}

private val doneLabel: @Composable RowScope.() -> Unit = {
    GarvelinText(gkTextOf(R.string.done))
}

/**
 * Class that handles the UI for USB-based Fensalor tutorials.
 */
class DefaultUsbTutorialSpecification(
    private val metaData: DeviceTutorialMetaData,
    override val tutorialAction: (TutorialAction) -> Unit,
    private val errorIconPosition: Alignment = Alignment.BottomEnd,
) : TutorialDeviceSpecification {

    /**
     * Crossfade animates between screens whenever the target state changes. Its lambda receives
     * the state being drawn, which can be the outgoing one during a fade. For that reason each
     * branch reads values such as error or percentProgress from it and not from uiState.
     */
    @Composable
    override fun CreateScreen(uiState: GenericFensalorTutorialUiState, modifier: Modifier) {
        Crossfade(targetState = uiState.tutorialState, modifier = modifier, label = "tutorial state screen") {
            // Searching renders nothing in this specification, and neither does any state not
            // listed. Either way the crossfade fades to an empty area.
            when (it) {
                is TutorialState.Searching -> {}
                is TutorialState.Instructions -> InstructionScreen()
                is TutorialState.Error -> ErrorScreen(error = it.error)
                is TutorialState.Syncing -> SyncScreen(progressInPercent = it.percentProgress)
                is TutorialState.Success -> SuccessScreen()
                is TutorialState.SyncTime -> SyncTimeScreen()
                else -> Unit
            }
        }
    }

    /**
     * Device, server-sync and generic errors share one failure screen, which receives
     * errorIconPosition (BottomEnd unless the constructor is given another Alignment).
     * DeviceNotFound gets its own screen without that parameter. Any other error type draws
     * nothing.
     */
    @Composable
    fun ErrorScreen(error: TutorialError) {
        when (error) {
            is TutorialError.DeviceError,
            is TutorialError.ServerSyncError,
            is TutorialError.GenericError,
            ->
                GenericFensalorTutorialSyncFailed(
                    metaData = metaData,
                    tutorialAction = tutorialAction,
                    errorIconPosition = errorIconPosition,
                )

            is TutorialError.DeviceNotFound -> GenericFensalorTutorialDeviceNotFound(
                metaData = metaData,
                tutorialAction = tutorialAction,
            )
            else -> Unit
        }
    }

    /**
     * Shows metaData.pairTitle and the sync pair instruction. The final composable lambda argument
     * adds a full-width button that sends TutorialAction.AddUsbDevice. The pairing itself is left
     * to whoever handles that action.
     */
    @Composable
    fun InstructionScreen(modifier: Modifier = Modifier) = GenericFensalorTutorialInstructionSlide(
        metaData = metaData,
        title = metaData.pairTitle,
        body = metaData.description.syncPairInstruction,
        tutorialAction = tutorialAction,
        modifier = modifier,
        {
            GarvelinButton(
                onClick = {
                    tutorialAction(TutorialAction.AddUsbDevice)
                },
                modifier = Modifier
                    .fillMaxWidth(),
            ) {
                GarvelinText(gkTextOf(R.string.add_device))
            }
        },
    )

    /**
     * A single-page success screen. Its full-width Done button sends TutorialAction.Done directly,
     * with no intermediate page, and the caller's modifier is applied to the whole screen.
     */
    @Composable
    fun SuccessScreen(modifier: Modifier = Modifier) = GenericFensalorTutorialSyncSuccessfulScreen(
        tutorialAction = tutorialAction,
        {
            GarvelinButton(
                onClick = {
                    tutorialAction(TutorialAction.Done)
                },
                modifier = Modifier
                    .fillMaxWidth(),
            ) {
                GarvelinText(gkTextOf(R.string.done))
            }
        },
        modifier = modifier,
    )

    /**
     * Forwards progressInPercent unchanged to the shared sync screen. CreateScreen supplies it
     * from the Syncing state's percentProgress, so a state reporting 40 is drawn as 40.
     */
    @Composable
    fun SyncScreen(progressInPercent: Int) = GenericFensalorTutorialSyncScreen(
        metaData = metaData,
        tutorialAction = tutorialAction,
        progressInPercent = progressInPercent,
    )

    /**
     * Asks whether the meter clock should be set. The first lambda is the title, the close button
     * sends Cancel, the content shows a clock image with explanatory text, and the footer holds
     * the No and Yes answers.
     */
    @Composable
    fun SyncTimeScreen(modifier: Modifier = Modifier) {
        GenericFensalorTutorialContent(
            {
                GarvelinText(gkTextOf(R.string.set_meter_time))
            },
            modifier = modifier,
            closeIcon = {
                GarvelinCloseButton(
                    onClick = {
                        tutorialAction(TutorialAction.Cancel)
                    },
                )
            },
            content = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The column fills the width, so align(CenterHorizontally) is what centres the
                    // clock image inside it.
                    GarvelinImage(
                        image = gkImageOf(R.drawable.set_time_clock),
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // The device display name is resolved to a plain string and inserted into the
                    // auto_meter_time resource. isHtml = true marks that resource text as HTML.
                    GarvelinText(
                        text = gkTextOf(R.string.auto_meter_time, metaData.displayName.asString(), isHtml = true),
                        color = GarvelinTheme.colorTheme.secondaryText,
                    )
                }
            },
            footerContent = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both buttons use weight(1f) in a Row with 8 dp spacing, so they split the
                    // remaining width equally. No sends SyncTime(false) and Yes sends
                    // SyncTime(true), leaving the answer to the action handler.
                    GarvelinButton(
                        onClick = {
                            tutorialAction(TutorialAction.SyncTime(false))
                        },
                        modifier = Modifier.weight(1f),
                        variant = GarvelinButtonVariant.Secondary(),
                    ) {
                        GarvelinText(gkTextOf(R.string.no))
                    }
                    GarvelinButton(
                        onClick = {
                            tutorialAction(TutorialAction.SyncTime(true))
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        GarvelinText(gkTextOf(R.string.yes))
                    }
                }
            },
        )
    }
}

/**
 * Renders the full generic tutorial for a supplied UI state inside the app theme. The action
 * handler is an empty lambda, so taps in the preview do nothing.
 */
@ExcludeFromJacocoGeneratedReport
@Composable
private fun UsbTutorialSpecificationPreview(
    genericFensalorTutorialUiState: GenericFensalorTutorialUiState,
) = GarvelinTheme {
    GenericFensalorTutorial(genericFensalorTutorialUiState) { }
}
