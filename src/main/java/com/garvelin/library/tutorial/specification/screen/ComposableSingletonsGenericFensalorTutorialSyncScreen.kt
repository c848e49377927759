/*
 * Holds reusable composable lambdas for the tutorial sync screens: success text, a centred check
 * icon, success state content, a spinning pin-wheel image and a full-width Done button. The
 * lambdas nest. lambda_4 gives lambda_3 to SyncStateContent as its image. lambda_7 uses lambda_6
 * as the button label. lambda_8 passes lambda_7 to the successful-screen composable as its done
 * button.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.garvelin.library.R
import com.garvelin.library.ui.compose.GarvelinButton
import com.garvelin.library.ui.compose.GarvelinImage
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.gkImageOf
import com.garvelin.library.ui.compose.gkTextOf

/**
 * This contains the lambdas for the Compose content declared in GenericFensalorTutorialSyncScreen.kt.
 */
internal object `ComposableSingletons$GenericFensalorTutorialSyncScreenKt` {
    /**
     * Empty box content, for image slots that should draw nothing.
     */
    internal val lambda_1: @Composable BoxScope.() -> Unit = {}

    internal val lambda_2: @Composable (() -> Unit) = {
        GarvelinText(gkTextOf(R.string.data_synced_successfully))
    }

    /**
     * Modifier.align comes from the BoxScope receiver and centres the check inside the surrounding
     * box.
     */
    internal val lambda_3: @Composable BoxScope.() -> Unit = {
        GarvelinImage(
            imageProvider = gkImageOf(R.drawable.check),
            modifier = Modifier.align(Alignment.Center),
        )
    }

    /**
     * The check image from lambda_3 is passed in, and the state content fills the column's width.
     */
    internal val lambda_4: @Composable ColumnScope.() -> Unit = {
        SyncStateContent(imageComposable = lambda_3, modifier = Modifier.fillMaxWidth())
    }

    /**
     * Spins the pin wheel without end. The angle rises linearly from 0 to 360 degrees over 2000 ms
     * and then starts again, so it reaches 90 degrees at 500 ms. Because 360 and 0 look the same,
     * the restart shows no jump. The image is tinted with the secondary on-surface colour, and a
     * 36 dp Spacer shares the box with it.
     */
    internal val lambda_5: @Composable BoxScope.() -> Unit = {
        val infiniteTransition = rememberInfiniteTransition(label = "angle transition")
        val angle by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(animation = tween(2000, easing = LinearEasing)),
            label = "angle rotation",
        )

        Spacer(modifier = Modifier.size(36.dp))

        GarvelinImage(
            imageProvider = gkImageOf(R.drawable.pin_wheel),
            modifier = Modifier
                .rotate(angle)
                .align(Alignment.Center),
            colorFilter = ColorFilter.tint(colorResource(R.color.onSurfaceSecondary)),
        )
    }

    internal val lambda_6: @Composable (RowScope.() -> Unit) = {
        GarvelinText(gkTextOf(R.string.done))
    }

    /**
     * Full-width Done button whose click does nothing; its label comes from lambda_6.
     */
    internal val lambda_7: @Composable (() -> Unit) = {
        GarvelinButton(
            modifier = Modifier.fillMaxWidth(),
            label = lambda_6,
            onClick = { },
        )
    }

    /**
     * The item callback discards every event, and lambda_7 supplies the done button.
     */
    internal val lambda_8: @Composable () -> Unit = {
        GenericFensalorTutorialSyncSuccessfulScreen(itemCallback = { }, doneButton = lambda_7)
    }
}
