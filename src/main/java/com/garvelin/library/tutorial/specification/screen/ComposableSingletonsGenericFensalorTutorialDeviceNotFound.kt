/*
 * Keeps a reusable composable lambda that shows the device-not-found tutorial screen, using sample
 * metadata built from one fixed device type.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.garvelin.syncdevicetypes.SyncDeviceType

/**
 * This contains the lambdas for the Compose content declared in GenericFensalorTutorialDeviceNotFound.kt.
 */
internal object `ComposableSingletons$GenericFensalorTutorialDeviceNotFoundKt` {
    /**
     * The item callback ignores every event, and the content is centred horizontally.
     */
    internal val lambda_1: @Composable () -> Unit = {
        GenericFensalorTutorialDeviceNotFound(
            tutorialMetaData = sampleTutorialMetaData(
                SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT
            ),
            itemCallback = { },
            horizontalAlignment = Alignment.CenterHorizontally,
        )
    }
}
