/*
 * Builds the error step of a device tutorial as a Compose screen by filling the slots of
 * GenericFensalorTutorialContent. The caller supplies the title and the message text. The close
 * icon reports TutorialAction.Cancel and the full-width "Try Again" button reports
 * TutorialAction.TryAgain, both through the single tutorialAction callback. The body stacks a
 * failure icon over the device image from metaData, then shows the message below it. A preview
 * renders the screen with sample metadata and a device-not-found title and message.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.garvelin.library.R
import com.garvelin.library.tutorial.GenericFensalorTutorialContent
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinCloseButton
import com.garvelin.library.ui.compose.GarvelinImage
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTextResource
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkImageOf
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport
import com.garvelin.syncdevicetypes.SyncDeviceType

/**
 * The screen keeps no state of its own, and user input leaves it only through tutorialAction.
 * errorIconPosition sets which corner or edge of the device image holds the failure icon.
 */
@Composable
internal fun GenericFensalorTutorialErrorScreen(
    metaData: DeviceTutorialMetaData,
    tutorialAction: (TutorialAction) -> Unit,
    title: GarvelinTextResource,
    message: GarvelinTextResource,
    modifier: Modifier = Modifier,
    errorIconPosition: Alignment = Alignment.BottomEnd
) {
    // Each click lambda is wrapped in remember keyed on tutorialAction. The same lambda instance
    // is then reused across recompositions until the caller passes a different callback.
    GenericFensalorTutorialContent(
        title = {
            GarvelinText(text = title)
        },
        modifier = modifier,
        closeIcon = {
            val onClose = remember(tutorialAction) { { tutorialAction(TutorialAction.Cancel) } }

            GarvelinCloseButton(onClick = onClose)
        },
        footerContent = {
            val onRetry = remember(tutorialAction) { { tutorialAction(TutorialAction.TryAgain) } }

            GarvelinButton(
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Try Again") }
            )
        },
        content = {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Box draws its children in order, so the overlay icon is painted on top of the
                // device image. The box wraps to the image's size and is centred horizontally,
                // even though the column aligns Start. With the default BottomEnd, the 30dp
                // padding keeps the icon 30dp in from the image's bottom and end edges.
                Box(
                    modifier = Modifier
                        .wrapContentSize()
                        .align(Alignment.CenterHorizontally),
                    contentAlignment = Alignment.Center
                ) {
                    // Background device image
                    GarvelinImage(
                        image = metaData.description.image,
                        contentScale = ContentScale.Crop
                    )

                    // Overlay icon
                    GarvelinImage(
                        image = gkImageOf(R.drawable.overlay_fail_icon_right),
                        modifier = Modifier
                            .align(errorIconPosition)
                            .padding(30.dp),
                        contentScale = ContentScale.Crop
                    )
                }

                // Puts a fixed 20dp gap between the image and the message.
                Spacer(modifier = Modifier.height(20.dp))

                // The message uses the theme's secondaryText colour and stays start-aligned,
                // following the column's alignment.
                GarvelinText(
                    message,
                    color = GarvelinTheme.colorTheme.secondaryText
                )
            }
        }
    )
}

/**
 * Exists only for the IDE preview. The annotation keeps it out of the Jacoco coverage report.
 */
@ExcludeFromJacocoGeneratedReport
@Preview(showBackground = true)
@Composable
fun GenericFensalorTutorialErrorScreenPreview() {
    GarvelinTheme {
        // Sample error screen using the device-not-found title and message; actions are ignored.
        GenericFensalorTutorialErrorScreen(
            metaData = SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT.sampleTutorialMetaData(),
            tutorialAction = { },
            title = gkTextOf(R.string.device_not_found),
            message = gkTextOf(R.string.device_not_found_message),
        )
    }
}
