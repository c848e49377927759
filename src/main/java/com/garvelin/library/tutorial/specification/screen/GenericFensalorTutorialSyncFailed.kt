/*
 * Shows the tutorial's sync-failure screen by handing the shared error screen a fixed title
 * resource and the device's own sync error help as the message. A themed preview renders it for
 * one sample device.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.garvelin.library.R
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport
import com.garvelin.syncdevicetypes.SyncDeviceType

@Composable
fun GenericFensalorTutorialSyncFailed(
    metaData: DeviceTutorialMetaData,
    tutorialAction: (TutorialAction) -> Unit,
    modifier: Modifier = Modifier,
    errorIconPosition: Alignment = Alignment.Center
) {
    // Every device gets the same title. Only the message changes from device to device, and it is
    // read from metaData.description.syncErrorHelp, so that description must carry that text.
    GenericFensalorTutorialErrorScreen(
        metaData,
        tutorialAction,
        title = gkTextOf(R.string.generic_ble_sync_error_title),
        message = metaData.description.syncErrorHelp,
        modifier,
        errorIconPosition,
    )
}

@ExcludeFromJacocoGeneratedReport
@Preview
@Composable
fun GenericFensalorTutorialSyncFailedPreview() {
    GarvelinTheme {
        // The no-op action lambda means button taps in the preview do nothing. The modifier and
        // icon position keep their defaults, so the icon sits centred.
        GenericFensalorTutorialSyncFailed(
            metaData = SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT.sampleTutorialMetaData(),
            tutorialAction = { },
        )
    }
}
