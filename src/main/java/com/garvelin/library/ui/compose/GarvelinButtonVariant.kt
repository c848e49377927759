/*
 * Defines a closed set of button styles, each pairing a size with composable color and border
 * lookups that read GarvelinTheme.colorTheme. The caller passes one interaction source to colors,
 * so the pressed state can drive animated fill and content colors, and passes the enabled flag to
 * border. Primary uses fixed colors and no outline, Secondary animates its colors and draws an
 * outline, and SecondaryVariant animates its colors without one. Because colors and border call
 * composables, they can only run during composition.
 */
package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.animation.animateColorAsState
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.ui.graphics.Color
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

/**
 * Being sealed, the variants are limited to the three nested classes, so a when over this type can
 * be exhaustive.
 */
@ExcludeFromJacocoGeneratedReport
sealed interface GarvelinButtonVariant {
    /**
     * The default size differs by variant: Default for Primary and Secondary, Compact for
     * SecondaryVariant.
     */
    val size: GarvelinButtonSize

    /**
     * The interaction source lets a variant react to presses; Primary ignores it.
     */
    @Composable
    fun colors(interactionSource: MutableInteractionSource): ButtonColors

    /**
     * A null result means no outline is drawn.
     */
    @Composable
    fun border(enabled: Boolean): BorderStroke?

    data class Primary(
        override val size: GarvelinButtonSize = GarvelinButtonSize.Default,
    ) : GarvelinButtonVariant {
        // Enabled colors are fixed, so pressing leaves Primary's colors unchanged.
        @Composable
        override fun colors(interactionSource: MutableInteractionSource) =
            ButtonDefaults.buttonColors(
                backgroundColor = GarvelinTheme.colorTheme.secondary,
                contentColor = GarvelinTheme.colorTheme.onWindow,
                disabledBackgroundColor = GarvelinTheme.colorTheme.disabled,
                disabledContentColor = GarvelinTheme.colorTheme.onDisabled,
            )

        @Composable
        override fun border(enabled: Boolean): BorderStroke? = null
    }

    data class Secondary(
        override val size: GarvelinButtonSize = GarvelinButtonSize.Default,
    ) : GarvelinButtonVariant {
        @Composable
        override fun colors(interactionSource: MutableInteractionSource): ButtonColors {
            // Pressed state of the button; swaps background and content colors while held
            val isTouched by interactionSource.collectIsPressedAsState()
            // While touched, the fill switches to the secondary color. At rest it uses the
            // Color.Transparent value.
            val backgroundColor by animateColorAsState(
                if (isTouched) GarvelinTheme.colorTheme.secondary else Color.Transparent,
                label = "Secondary_backgroundColor",
            )
            // Content color mirrors the background swap: secondary at rest, onWindow while
            // pressed.
            val contentColor by animateColorAsState(
                if (isTouched) GarvelinTheme.colorTheme.onWindow else GarvelinTheme.colorTheme.secondary,
                label = "Secondary_backgroundColor",
            )

            // Only the enabled colors animate; the disabled pair is taken straight from the theme.
            return ButtonDefaults.buttonColors(
                backgroundColor = backgroundColor,
                contentColor = contentColor,
                disabledBackgroundColor = GarvelinTheme.colorTheme.disabled,
                disabledContentColor = GarvelinTheme.colorTheme.onDisabled,
            )
        }

        /**
         * The border animates between secondary and onDisabled whenever enabled flips, and its
         * width is Material's outlined button border size.
         */
        @Composable
        override fun border(enabled: Boolean): BorderStroke {
            val color by animateColorAsState(
                if (enabled) GarvelinTheme.colorTheme.secondary else GarvelinTheme.colorTheme.onDisabled,
                label = "Secondary_borderColor",
            )

            return BorderStroke(
                width = ButtonDefaults.OutlinedBorderSize,
                color = color,
            )
        }
    }

    data class SecondaryVariant(
        override val size: GarvelinButtonSize = GarvelinButtonSize.Compact,
    ) : GarvelinButtonVariant {
        @Composable
        override fun colors(interactionSource: MutableInteractionSource): ButtonColors {
            // While pressed the fill is full secondary; at rest it is the same hue at 0.1 alpha.
            val isPressed by interactionSource.collectIsPressedAsState()
            val backgroundColor by animateColorAsState(
                if (isPressed) GarvelinTheme.colorTheme.secondary else GarvelinTheme.colorTheme.secondary.copy(alpha = 0.1f),
                label = "SecondaryVariant_backgroundColor",
            )
            val textColor by animateColorAsState(
                if (isPressed) GarvelinTheme.colorTheme.onWindow else GarvelinTheme.colorTheme.secondary,
                label = "SecondaryVariant_backgroundColor",
            )

            // Only background and content are passed, so the disabled colors come from
            // outlinedButtonColors' own defaults.
            return ButtonDefaults.outlinedButtonColors(
                backgroundColor = backgroundColor,
                contentColor = textColor,
            )
        }

        /**
         * This variant draws no outline in either enabled state.
         */
        @Composable
        override fun border(enabled: Boolean): BorderStroke? = null

    }
}
