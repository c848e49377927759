/*
 * Provides shared composable lambdas for the tutorial slide: two empty slots, a Next label, and a
 * full-width button that uses that label.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garvelin.library.R
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.gkTextOf

/**
 * This contains the lambdas for the Compose content declared in GenericFensalorTutorialSlide.kt.
 */
internal object `ComposableSingletons$GenericFensalorTutorialSlideKt` {
    /**
     * Empty content that renders nothing, for slots that must be filled but should stay blank.
     */
    internal val lambda_1: @Composable () -> Unit = {}

    internal val lambda_2: @Composable () -> Unit = {}

    internal val lambda_3: @Composable (RowScope.() -> Unit) = {
        GarvelinText(gkTextOf(R.string.next))
    }

    /**
     * The click handler does nothing, and the label is lambda_3, so the Next text is defined once
     * and reused.
     */
    internal val lambda_4: @Composable () -> Unit = {
        GarvelinButton(
            modifier = Modifier.fillMaxWidth(),
            label = lambda_3,
            onClick = { }
        )
    }
}
