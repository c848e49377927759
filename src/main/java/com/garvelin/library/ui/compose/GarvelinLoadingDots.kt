package com.garvelin.library.ui.compose

import androidx.compose.runtime.Composable

import androidx.compose.foundation.layout.Row

import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

import r0.b_2
import r0.g_2

import r.b0_2
import r.j0_2
import r.j_2
import r.k0_2

import v.m0_2

import xi.a_2
import xi.c_2
import xi.d_2

@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinLoadingDots(
    modifier: g_2 = g_2,
    numberOfDots: Int = 5,
    minScale: Float = 0.6f,
    delayUnit: a_2 = c_2.s(500, d_2.MILLISECONDS),
    spaceSize: e2.g_2 = e2.g_2(3f),
    dotSize: e2.g_2 = e2.g_2(8f),
) {
    // Converted once to Int so per-dot delays and keyframe times use plain integer arithmetic.
    val delayInMillis = a_2.p(delayUnit).toInt()
    val transition = k0_2.c(label = "GarvelinLoadingDots_transition")

    // Each dot lags the previous one by one delayUnit. With defaults, dot 2 is small at 1000 ms,
    // full at 1500 ms and small again at 2000 ms.
    val scales = (0 until numberOfDots).map { dotIndex ->
        val delay = delayInMillis * dotIndex

        animateScaleWithDelay(transition, minScale, delayInMillis, numberOfDots, delay)
    }

    @Composable
    fun Dot(scale: Float) {
        m0_2.a(
            modifier = s.e_2.a(
                t0.j_2.a(v.j0_2.t(g_2, dotSize), scale, scale),
                GarvelinTheme.colorTheme.primary,
                z.g_2.d()
            )
        )
    }

    Row(
        modifier = modifier,
        verticalAlignment = b_2.a.i(),
        horizontalArrangement = v.c_2.a.m(spaceSize, b_2.a.g()),
    ) {
        scales.forEach { Dot(it.value) }
    }
}

@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinLoadingDotsPreview() {
    GarvelinTheme {
        GarvelinLoadingDots()
    }
}

/**
 * Initial and target are both minScale, so all motion comes from the keyframes.
 */
@Composable
private fun animateScaleWithDelay(
    transition: j0_2,
    minScale: Float,
    delayInMillis: Int,
    numberOfDots: Int,
    delay: Int,
) = k0_2.a(
    transition = transition,
    initialValue = minScale,
    targetValue = minScale,
    animationSpec = j_2.d(
        // Each dot shrinks, grows and shrinks again, shifted by its own delay
        j_2.e {
            // One cycle lasts delayInMillis * numberOfDots. With defaults that is 500 * 5 = 2500
            // ms.
            e(delayInMillis * numberOfDots)
            f(a(minScale, delay), b0_2.b())
            f(a(1f, delay + delayInMillis), b0_2.b())
            a(minScale, delay + delayInMillis * 2)
        }
    ),
    label = "GarvelinLoadingDots_scale"
)
