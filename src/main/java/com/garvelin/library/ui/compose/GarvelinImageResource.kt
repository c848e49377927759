package com.garvelin.library.ui.compose

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.FilterQuality

import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

import w0.g2_2

import y0.e_2

import z0.c_2

/**
 * Sealed, so a when over the three variants is exhaustive. Only Drawable turns itself into a
 * painter here.
 */
@ExcludeFromJacocoGeneratedReport
internal sealed interface GarvelinImageResource {

    class Drawable(@get:DrawableRes val drawableRes: Int) : GarvelinImageResource {

        @Composable
        fun asPainter(): c_2 {
            return o1.e_2.d(drawableRes)
        }
    }

    class Bitmap(
        val imageBitmap: g2_2,
        val filterQuality: FilterQuality = e_2.g2.b(),
    ) : GarvelinImageResource

    class Vector(val imageVector: a1.c_2) : GarvelinImageResource
}
