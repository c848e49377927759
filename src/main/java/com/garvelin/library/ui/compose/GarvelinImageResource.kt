/*
 * Wraps an image source as one of three forms: a drawable resource ID, an ImageBitmap with its
 * filter quality, or an ImageVector. The sealed interface lets callers branch over them with an
 * exhaustive when.
 */
package com.garvelin.library.ui.compose

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.FilterQuality

import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource

@ExcludeFromJacocoGeneratedReport
sealed interface GarvelinImageResource {

    class Drawable(@get:DrawableRes val drawableRes: Int) : GarvelinImageResource {

        /**
         * Only the drawable form turns itself into a Painter here, and only from within
         * composition.
         */
        @Composable
        fun asPainter(): Painter {
            return painterResource(drawableRes)
        }
    }

    class Bitmap(
        val imageBitmap: ImageBitmap,
        val filterQuality: FilterQuality = DrawScope.DefaultFilterQuality,
    ) : GarvelinImageResource

    class Vector(val imageVector: ImageVector) : GarvelinImageResource
}
