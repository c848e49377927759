package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import c0.d_2
import c0.e_2
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport
import q.u_2
import s.h_2
import s.i_2
import u.m_2
import u.r_2
import w0.a2_2

/**
 * Sealed, so every variant is known here. Each one sets a default size and its own colors and
 * border.
 */
@ExcludeFromJacocoGeneratedReport
sealed interface GarvelinButtonVariant {
    val size: GarvelinButtonSize

    @Composable
    fun colors(interactionSource: m_2): d_2

    @Composable
    fun border(enabled: Boolean): h_2?

    data class Primary(
        override val size: GarvelinButtonSize = GarvelinButtonSize.Default,
    ) : GarvelinButtonVariant {
        // Primary never reads interactionSource, so its colors stay the same while pressed.
        @Composable
        override fun colors(interactionSource: m_2) =
            e_2.a.a(
                containerColor = GarvelinTheme.colorTheme.secondary,
                contentColor = GarvelinTheme.colorTheme.onWindow,
                disabledContainerColor = GarvelinTheme.colorTheme.disabled,
                disabledContentColor = GarvelinTheme.colorTheme.onDisabled,
            )

        @Composable
        override fun border(enabled: Boolean): h_2? = null
    }

    data class Secondary(
        override val size: GarvelinButtonSize = GarvelinButtonSize.Default,
    ) : GarvelinButtonVariant {
        @Composable
        override fun colors(interactionSource: m_2): d_2 {
            // Pressed state of the button; swaps background and content colors while held
            val isTouched by r_2.a(interactionSource)
            // While touched, the fill switches to the secondary color. At rest it uses the
            // a2_2.b.d() value.
            val backgroundColor by u_2.b(
                if (isTouched) GarvelinTheme.colorTheme.secondary else a2_2.b.d(),
                label = "Secondary_backgroundColor",
            )
            // The content swaps to onWindow while touched. This is the same pairing Primary uses
            // on a secondary fill.
            val contentColor by u_2.b(
                if (isTouched) GarvelinTheme.colorTheme.onWindow else GarvelinTheme.colorTheme.secondary,
                label = "Secondary_backgroundColor",
            )

            return e_2.a.a(
                containerColor = backgroundColor,
                contentColor = contentColor,
                disabledContainerColor = GarvelinTheme.colorTheme.disabled,
                disabledContentColor = GarvelinTheme.colorTheme.onDisabled,
            )
        }

        /**
         * The border tracks enabled: it is secondary when enabled and onDisabled otherwise.
         */
        @Composable
        override fun border(enabled: Boolean): h_2 {
            val color by u_2.b(
                if (enabled) GarvelinTheme.colorTheme.secondary else GarvelinTheme.colorTheme.onDisabled,
                label = "Secondary_borderColor",
            )

            return i_2.a(
                width = e_2.a.f(),
                color = color,
            )
        }
    }

    /**
     * This variant defaults to Compact, while Primary and Secondary default to Default.
     */
    data class SecondaryVariant(
        override val size: GarvelinButtonSize = GarvelinButtonSize.Compact,
    ) : GarvelinButtonVariant {
        @Composable
        override fun colors(interactionSource: m_2): d_2 {
            val isPressed by r_2.a(interactionSource)
            // At rest the fill is the secondary color with alpha 0.1f. When pressed it becomes the
            // unmodified secondary color.
            val backgroundColor by u_2.b(
                if (isPressed) GarvelinTheme.colorTheme.secondary else GarvelinTheme.colorTheme.secondary.copy(alpha = 0.1f),
                label = "SecondaryVariant_backgroundColor",
            )
            val textColor by u_2.b(
                if (isPressed) GarvelinTheme.colorTheme.onWindow else GarvelinTheme.colorTheme.secondary,
                label = "SecondaryVariant_backgroundColor",
            )

            // Only the container and content colors are passed here. Unlike the other variants, no
            // disabled colors are set.
            return e_2.a.h(
                containerColor = backgroundColor,
                contentColor = textColor,
            )
        }

        @Composable
        override fun border(enabled: Boolean): h_2? = null

    }
}
