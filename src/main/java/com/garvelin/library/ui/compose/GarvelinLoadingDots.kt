/*
 * Shows a row of pulsing dots as a loading indicator. One infinite transition drives one animated
 * scale per dot. Each dot starts its pulse one delay step after the previous one, which produces a
 * wave across the row. The dots take their color from the theme's primary color and are redrawn as
 * the animated values change.
 */
package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Row

import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.Dp
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinLoadingDots(
    modifier: Modifier = Modifier,
    numberOfDots: Int = 5,
    minScale: Float = 0.6f,
    delayUnit: Duration = 500.toDuration(DurationUnit.MILLISECONDS),
    spaceSize: Dp = Dp(3f),
    dotSize: Dp = Dp(8f),
) {
    // The delay is cut to whole milliseconds because keyframe times are Ints.
    val delayInMillis = delayUnit.inWholeMilliseconds.toInt()
    val transition = rememberInfiniteTransition(label = "GarvelinLoadingDots_transition")

    // Dot i begins its pulse at i * delay. With the defaults, the five dots start at 0, 500, 1000,
    // 1500 and 2000 ms.
    val scales = (0 until numberOfDots).map { dotIndex ->
        val delay = delayInMillis * dotIndex

        animateScaleWithDelay(transition, minScale, delayInMillis, numberOfDots, delay)
    }

    @Composable
    fun Dot(scale: Float) {
        Box(
            modifier = Modifier.size(dotSize).scale(scale, scale)
                .background(GarvelinTheme.colorTheme.primary, CircleShape)
        )
    }

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spaceSize, Alignment.CenterHorizontally),
    ) {
        // Reading each State's value here makes the row recompose as the animation advances.
        scales.forEach { Dot(it.value) }
    }
}

@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinLoadingDotsPreview() {
    GarvelinTheme {
        // The preview wraps the dots in the theme because Dot reads GarvelinTheme.colorTheme.
        GarvelinLoadingDots()
    }
}

@Composable
private fun animateScaleWithDelay(
    transition: InfiniteTransition,
    minScale: Float,
    delayInMillis: Int,
    numberOfDots: Int,
    delay: Int,
) = transition.animateFloat(
    initialValue = minScale,
    targetValue = minScale,
    animationSpec = infiniteRepeatable(
        // Each dot shrinks, grows and shrinks again, shifted by its own delay
        keyframes {
            // One cycle lasts delayInMillis * (numberOfDots + 1). With defaults that is 500 * 6 = 3000
            // ms.
            durationMillis = delayInMillis * (numberOfDots + 1)
            // The dot holds at minScale until its own delay, grows to full size over one delay
            // step, then shrinks back over the next. With the defaults, the last dot peaks at 2500
            // ms and returns to minScale at 3000 ms, which is the end of the cycle.
            minScale at delay using LinearEasing
            1f at delay + delayInMillis using LinearEasing
            minScale at delay + delayInMillis * 2
        }
    ),
    label = "GarvelinLoadingDots_scale"
)
