/*
 * Chooses a tutorial specification from the UI state's sync device type and device metadata, then
 * lets that specification draw the screen. GenericFensalorTutorialContent is the shared layout a
 * screen can use. It puts a close icon at the top and a centered title below it. A scrollable
 * content area fills the remaining height, and a footer is pinned to the bottom edge.
 */
package com.garvelin.library.tutorial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.tutorial.specification.tutorialSpecification
import com.garvelin.library.ui.compose.GarvelinTheme

/**
 * The chosen specification decides both the layout and how onAction is wired, so this function
 * only forwards uiState and modifier to it.
 */
@Composable
fun GenericFensalorTutorial(
    uiState: GenericFensalorTutorialUiState,
    modifier: Modifier = Modifier,
    onAction: (TutorialAction) -> Unit,
) {
    // Determine the spec based on the incoming parameters
    val spec = tutorialSpecification(uiState.syncDeviceType, uiState.deviceMetaData, onAction)

    // Render content using the spec's contents
    spec.CreateScreen(uiState, modifier)
}

@Composable
fun GenericFensalorTutorialContent(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    closeIcon: @Composable () -> Unit = {},
    footerContent: @Composable () -> Unit = {},
    content: @Composable BoxScope.() -> Unit
) {
    Column(
        modifier = modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The close icon takes the theme's disabled color as LocalContentColor, so an icon that
        // uses the default tint appears muted.
        CompositionLocalProvider(LocalContentColor provides GarvelinTheme.colorTheme.disabled) {
            closeIcon()
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, end = 12.dp, bottom = 24.dp),
        ) {
            // The 60.dp bottom padding leaves room for the footer, which is drawn over that strip
            // of the outer Box. A footer taller than 60.dp would cover the end of the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(bottom = 60.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 30.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Text inside title that reads LocalTextStyle gets title3, centered, unless it
                    // sets its own style.
                    ProvideTextStyle(
                        GarvelinTheme.typography.title3.copy(textAlign = TextAlign.Center)
                    ) {
                        title()
                    }
                }

                // weight(1f) gives this box the height left after the title. That gives
                // verticalScroll a bounded viewport, so long content scrolls instead of growing
                // the column.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        // Add scrollable modifier
                        .verticalScroll(rememberScrollState())
                ) {
                    content()
                }
            }

            // Footer pinned to the bottom of the outer box
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
            ) {
                footerContent()
            }
        }
    }
}
