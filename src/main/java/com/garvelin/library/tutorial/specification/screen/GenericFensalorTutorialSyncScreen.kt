/*
 * Compose screens for the sync step of a device tutorial: one shown while syncing and one shown
 * once syncing has succeeded, each with a themed preview. Both screens place their parts in the
 * slots of GenericFensalorTutorialContent and report the close button as TutorialAction.Cancel
 * through the caller's callback. The in-progress body comes from the private SyncStateContent
 * column, and the caller fills its progress slot. The screens keep no state, so the caller must
 * supply a new progressInPercent to move the bar.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.garvelin.library.R
import com.garvelin.library.tutorial.GenericFensalorTutorialContent
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinCloseButton
import com.garvelin.library.ui.compose.GarvelinImage
import com.garvelin.library.ui.compose.GarvelinProgressIndicator
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkImageOf
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.percentToFloat

/**
 * The title comes from metaData.syncingTitle, and progressInPercent is converted with
 * percentToFloat before it reaches the full-width progress indicator.
 */
@Composable
fun GenericFensalorTutorialSyncScreen(
    metaData: DeviceTutorialMetaData,
    tutorialAction: (action: TutorialAction) -> Unit,
    progressInPercent: Int,
    modifier: Modifier = Modifier,
) {
    GenericFensalorTutorialContent(
        title = {
            GarvelinText(metaData.syncingTitle)
        },
        modifier = modifier,
        closeIcon = {
            GarvelinCloseButton(onClick = { tutorialAction(TutorialAction.Cancel) })
        },
    ) {
        // The empty footer lambda matches SyncStateContent's default, so nothing is drawn below
        // the illustration here.
        SyncStateContent(
            progressContent = {
                GarvelinProgressIndicator(
                    progress = progressInPercent.percentToFloat(),
                    modifier = Modifier.fillMaxWidth()
                )
            },
            modifier = Modifier.fillMaxWidth(),
            footerContent = { }
        )
    }
}

/**
 * Previews the syncing screen with sample metadata, a callback that does nothing and a fixed
 * progress of 50 percent.
 */
@DevicesPreviews
@Composable
fun GenericFensalorTutorialSyncScreenPreview() {
    val data = SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT.sampleTutorialMetaData()
    GarvelinTheme {
        GenericFensalorTutorialSyncScreen(data, {}, 50)
    }
}

/**
 * Unlike the syncing screen, this one takes no metadata and uses a fixed string resource for its
 * title. Whatever the caller passes as primaryActionContent fills the footer slot.
 */
@Composable
fun GenericFensalorTutorialSyncSuccessfulScreen(
    tutorialAction: (action: TutorialAction) -> Unit,
    primaryActionContent: @Composable () -> Unit,
    modifier: Modifier = Modifier
) {
    // The success message and a check mark centred in the body, with the caller's primary action
    // below.
    GenericFensalorTutorialContent(
        modifier = modifier,
        closeIcon = {
            GarvelinCloseButton(onClick = { tutorialAction(TutorialAction.Cancel) })
        },
        footerContent = primaryActionContent,
        title = {
            GarvelinText(gkTextOf(R.string.data_synced_successfully))
        },
        content = {
            GarvelinImage(
                image = gkImageOf(R.drawable.check),
                modifier = Modifier.align(Alignment.Center),
            )
        }
    )
}

/**
 * Supplies a full-width Done button as the primary action, and its click does nothing.
 */
@DevicesPreviews
@Composable
fun GenericFensalorTutorialSyncSuccessfulScreenPreview() {
    GarvelinTheme {
        GenericFensalorTutorialSyncSuccessfulScreen(
            tutorialAction = { },
            primaryActionContent = {
                GarvelinButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { },
                ) {
                    GarvelinText(gkTextOf(R.string.done))
                }
            },
        )
    }
}

// region Shared Sync State UI Components
@Composable
private fun SyncStateContent(
    progressContent: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    footerContent: @Composable ColumnScope.() -> Unit = { }
) {
    // Children are stacked from the top in a fixed order: progress slot, 24dp gap, heading, 8dp
    // gap, value text, 24dp gap, illustration, and then the footer slot. Both slots run in
    // ColumnScope, so callers can use column modifiers such as align.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
    ) {
        progressContent()
        Spacer(modifier = Modifier.height(24.dp))
        GarvelinText(
            text = gkTextOf(R.string.did_you_know),
            style = GarvelinTheme.typography.headlineLarge,
        )
        Spacer(modifier = Modifier.height(8.dp))
        GarvelinText(
            text = gkTextOf(R.string.sync_value_prop),
            color = colorResource(R.color.onSurfaceSecondary),
            style = GarvelinTheme.typography.bodyLarge,
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Only the illustration is centred horizontally; the other children keep the Column's
        // default start alignment.
        GarvelinImage(
            image = gkImageOf(R.drawable.syncing_in_progress_illustration),
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        footerContent()
    }
}
