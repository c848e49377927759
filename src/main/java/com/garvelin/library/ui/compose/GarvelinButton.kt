package com.garvelin.library.ui.compose

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import com.garvelin.library.R
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

/**
 * Reusable themed button.
 * Elevation, shape and text style are taken from GarvelinTheme; border and colors come from the variant.
 * @param onClick is called when the button is clicked
 * @param modifier is a modifying for size or shape.  DO NOT override colors
 * @param variant provides the size (shape), border and colors of the button
 * @param enabled when false button will be shown as disable
 * @param interactionSource is custom interaction for custom behaviour
 * @param contentPadding is custom padding to override default
 * @param content is a composable content which is placed into a Row with the theme's
 * large headline text style
 */
@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: GarvelinButtonVariant = GarvelinButtonVariant.Primary(),
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit
) {
    // Every interaction state gets the same theme elevation, so the button stays at one height
    // when pressed, hovered, focused or disabled instead of using Material's default lift.
    val elevation = ButtonDefaults.elevation(
        defaultElevation = GarvelinTheme.dimensions.surfaceElevation,
        pressedElevation = GarvelinTheme.dimensions.surfaceElevation,
        disabledElevation = GarvelinTheme.dimensions.surfaceElevation,
        hoveredElevation = GarvelinTheme.dimensions.surfaceElevation,
        focusedElevation = GarvelinTheme.dimensions.surfaceElevation,
    )
    // The size bounds come after the caller's modifier, so they can only narrow what that modifier
    // allows. A caller's fixed size stays as given.
    Button(
        onClick = onClick,
        modifier = modifier
            .sizeIn(minHeight = 40.dp, maxWidth = 168.dp),
        enabled = enabled,
        interactionSource = interactionSource,
        elevation = elevation,
        shape = variant.size.shape,
        border = variant.border(enabled = enabled),
        colors = variant.colors(interactionSource = interactionSource),
        contentPadding = contentPadding,
        content = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.sizeIn(minHeight = 40.dp, maxWidth = 168.dp),
                content = {
                    ProvideTextStyle(
                        value = GarvelinTheme.typography.headlineLarge,
                        content = { content() }
                    )
                }
            )
        }
    )
}

@ExcludeFromJacocoGeneratedReport
@PreviewLightDark
@Composable
fun PreviewGarvelinButtons() {
    GarvelinTheme {
        // This modifier is shared by both buttons. Its fixed 100dp width is inside the 168dp cap.
        val modifier = Modifier
            .padding(GarvelinTheme.dimensions.defaultPadding)
            .size(
                width = 100.dp,
                height = GarvelinTheme.dimensions.componentHeightLarge
            )
        Column(
            verticalArrangement = Arrangement.spacedBy(
                GarvelinTheme.dimensions.smallPadding
            )
        ) {
            val variant = GarvelinButtonVariant.Primary()
            Row(
                horizontalArrangement = Arrangement.spacedBy(
                    GarvelinTheme.dimensions.smallPadding
                )
            ) {
                // Icon plus label shows the Row arrangement. A null contentDescription leaves the
                // icon decorative because the label carries the meaning.
                GarvelinButton(
                    {},
                    modifier,
                    enabled = true,
                    variant = variant,
                    content = {
                        Icon(
                            modifier = Modifier.size(GarvelinTheme.dimensions.iconSmallSize),
                            painter = painterResource(R.drawable.ic_settings),
                            contentDescription = null
                        )
                        Text(text = "Click")
                    }
                )
                // Same variant with enabled false, to compare border and colors against the
                // enabled button.
                GarvelinButton(
                    {},
                    modifier,
                    enabled = false,
                    variant = variant,
                    content = {
                        Text(text = "Disabled")
                    }
                )
            }
        }
    }
}
