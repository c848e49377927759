/*
 * Renders one instruction step of a device tutorial by filling the shared
 * GenericFensalorTutorialContent scaffold, and also provides a themed preview of it. The caller
 * supplies metadata for the image, the title and body text, and a callback. The close button
 * reports TutorialAction.Cancel through that callback, while the footer and loader composables are
 * placed unchanged.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.syncdevicetypes.SyncDeviceType

/**
 * metaData supplies only the image here; title and body come in as separate parameters, so callers
 * choose which strings to show, as the preview does with syncTitle.
 */
@Composable
fun GenericFensalorTutorialInstructionSlide(
    metaData: DeviceTutorialMetaData,

    title: GarvelinTextResource,
    body: GarvelinTextResource,
    tutorialAction: (TutorialAction) -> Unit,
    modifier: Modifier = Modifier,
    footerContent: @Composable () -> Unit = {},
    loaderContent: @Composable () -> Unit = {},
) {
    GenericFensalorTutorialContent(
        title = {
            if (title.asString().isNotEmpty()) {
                // An empty title leaves the scaffold's title slot with nothing in it.
                GarvelinText(text = title)
            }
        },
        modifier = modifier,
        closeIcon = {
            GarvelinCloseButton(onClick = { tutorialAction(TutorialAction.Cancel) })
        },
        footerContent = footerContent,
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The image is centred even though the column aligns its other children to the
                // start.
                GarvelinImage(
                    image = metaData.description.image,
                    Modifier.align(Alignment.CenterHorizontally)
                )

                // The loader sits between the image and the body, and the default empty lambda
                // adds nothing.
                loaderContent()

                if (body.asString().isNotEmpty()) {
                    // The spacer sits inside the check so that an empty body leaves no 20 dp gap
                    // below the image or loader.
                    Spacer(Modifier.height(20.dp))
                    GarvelinText(text = body, color = GarvelinTheme.colorTheme.secondaryText)
                }
            }
        },
    )
}

/**
 * Shows the slide with sample metadata, using its manual pairing instruction as the body.
 */
@Composable
fun GenericFensalorTutorialInstructionSlidePreview() {
    val metaData = SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT.sampleTutorialMetaData()

    GarvelinTheme {
        // The positional no-op is tutorialAction, so the close button does nothing here, and the
        // full-width Next button's click does nothing either.
        GenericFensalorTutorialInstructionSlide(
            metaData = metaData,
            title = metaData.syncTitle,
            body = metaData.description.manualPairInstruction,
            {},
            footerContent = {
                GarvelinButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { }
                ) {
                    GarvelinText(gkTextOf(R.string.next))
                }
            }
        )
    }
}
