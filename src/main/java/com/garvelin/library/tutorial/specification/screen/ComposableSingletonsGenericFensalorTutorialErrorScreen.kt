/*
 * Holds reusable composable lambdas for the tutorial error screen: a row-scoped upper-case
 * try-again label, and a full error screen filled with sample metadata, a device-not-found title
 * and a matching message.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.garvelin.library.R
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.syncdevicetypes.SyncDeviceType

/**
 * This contains the lambdas for the Compose content declared in GenericFensalorTutorialErrorScreen.kt.
 */
internal object `ComposableSingletons$GenericFensalorTutorialErrorScreenKt` {
    /**
     * Has a RowScope receiver, the same label type GarvelinButton takes elsewhere in this package.
     */
    internal val lambda_1: @Composable (RowScope.() -> Unit) = {
        GarvelinText(gkTextOf(R.string.try_again_uppercase))
    }

    /**
     * Only the message sets escapeSpaces; the title uses the plain string resource. The item
     * callback does nothing.
     */
    internal val lambda_2: @Composable () -> Unit = {
        GenericFensalorTutorialErrorScreen(
            tutorialMetaData = sampleTutorialMetaData(
                SyncDeviceType
                    .ASCENSIA_CONTOUR_NEXT_ONE_BT
            ),
            itemCallback = { },
            title = gkTextOf(R.string.device_not_found),
            message = gkTextOf(
                stringResId = R.string.device_not_found_message,
                escapeSpaces = true
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        )
    }
}
