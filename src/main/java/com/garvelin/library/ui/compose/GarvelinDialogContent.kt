package com.garvelin.library.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Reusable Garvelin dialog content composable.
 *
 * Renders a consistent layout with a close button, centered title and description,
 * and the buttons stacked below them.
 *
 * @param title Composable content for the dialog title.
 * @param description Composable content for the dialog description/body.
 * @param primaryButton Composable content for the primary button.
 * @param onClose Invoked when the close button is clicked.
 * @param modifier Modifier applied to the root [Column].
 * @param secondaryButton Optional composable content for the secondary button, displayed
 *   above the primary button when present.
 */
@Composable
fun GarvelinDialogContent(
    title: @Composable () -> Unit,
    description: @Composable () -> Unit,
    primaryButton: @Composable () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryButton: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = modifier
    ) {
        // Full width lets TopEnd place the close button at the dialog's right edge, not beside the
        // content.
        Box(modifier = Modifier.fillMaxWidth()) {
            GarvelinCloseButton(
                onClose,
                Modifier.align(Alignment.TopEnd)
            )
        }

        // Padding is left off the top because the close button row sits directly above.
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ProvideTextStyle only sets the default style; text inside the slot that passes its
            // own style keeps it.
            ProvideTextStyle(GarvelinTheme.typography.title3) { title() }
            Spacer(Modifier.height(8.dp))
            ProvideTextStyle(GarvelinTheme.typography.bodyLarge) { description() }
            Spacer(Modifier.height(16.dp))

            // spacedBy adds 12.dp only between present children, so with no secondary button no
            // gap appears above the primary one.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                secondaryButton?.let {
                    Box {
                        it()
                    }
                }

                Box {
                    primaryButton()
                }
            }
        }
    }
}
