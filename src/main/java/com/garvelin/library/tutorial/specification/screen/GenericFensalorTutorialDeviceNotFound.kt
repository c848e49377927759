/*
 * Shows the device-not-found error by filling the shared tutorial error screen with a fixed
 * scan-error title and the device description's help text, and gives a themed sample of that
 * screen.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garvelin.library.R
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport
import com.garvelin.syncdevicetypes.SyncDeviceType

/**
 * Passes modifier and errorIconPosition through unchanged, so the error icon sits at the bottom
 * end unless a caller picks another alignment.
 */
@Composable
fun GenericFensalorTutorialDeviceNotFound(
    metaData: DeviceTutorialMetaData,
    tutorialAction: (TutorialAction) -> Unit,
    modifier: Modifier = Modifier,
    errorIconPosition: Alignment = Alignment.BottomEnd
) {
    // The trailing arguments are passed by position, so they depend on the parameter order of
    // GenericFensalorTutorialErrorScreen.
    GenericFensalorTutorialErrorScreen(
        metaData = metaData,
        tutorialAction = tutorialAction,
        title = gkTextOf(R.string.generic_ble_scan_error_title),
        message = metaData.description.deviceNotFoundErrorHelp,
        modifier,
        errorIconPosition
    )
}

@ExcludeFromJacocoGeneratedReport
@Composable
fun GenericFensalorTutorialDeviceNotFoundPreview() {
    // Wraps the screen in the app theme with one device type's sample metadata and a no-op action,
    // leaving modifier and icon position at their defaults.
    GarvelinTheme(
        content = {
            GenericFensalorTutorialDeviceNotFound(
                metaData = SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT.sampleTutorialMetaData(),
                tutorialAction = { },
            )
        }
    )
}
