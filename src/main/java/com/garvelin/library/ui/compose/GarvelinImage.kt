/*
 * Shows a GarvelinImageResource with the foundation Image composable, choosing the Image overload
 * that fits the resource kind and forwarding the same alignment, scaling, alpha and color filter
 * to each. The gkImageOf overloads below build these resources, so callers never construct the
 * kinds themselves.
 */
package com.garvelin.library.ui.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

/**
 * The defaults are center alignment, Fit scaling, DefaultAlpha (fully opaque) and no color filter,
 * so a call with only an image draws it unscaled beyond fitting its bounds.
 */
@Composable
@ExcludeFromJacocoGeneratedReport
fun GarvelinImage(
    image: GarvelinImageResource,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null
) {
    when (image) {
        is GarvelinImageResource.Bitmap -> {
            // Only the Bitmap kind carries a filterQuality, which controls how its pixels are
            // sampled when contentScale resizes it; the other branches leave this to Image.
            Image(
                bitmap = image.imageBitmap,
                contentDescription = contentDescription,
                modifier = modifier,
                alignment = alignment,
                contentScale = contentScale,
                alpha = alpha,
                colorFilter = colorFilter,
                filterQuality = image.filterQuality
            )
        }

        is GarvelinImageResource.Drawable -> {
            // The Drawable kind reaches Image as a Painter from asPainter(), while alignment,
            // scaling, alpha and color filter apply as in the other branches.
            Image(
                painter = image.asPainter(),
                contentDescription = contentDescription,
                modifier = modifier,
                alignment = alignment,
                contentScale = contentScale,
                alpha = alpha,
                colorFilter = colorFilter
            )
        }

        is GarvelinImageResource.Vector -> {
            Image(
                imageVector = image.imageVector,
                contentDescription = contentDescription,
                modifier = modifier,
                alignment = alignment,
                contentScale = contentScale,
                alpha = alpha,
                colorFilter = colorFilter
            )
        }
    }
}

/**
 * These overloads wrap a drawable id, bitmap or vector in the matching GarvelinImageResource.
 * Callers can then pass any of the three to GarvelinIcon or GarvelinImage.
 */
fun gkImageOf(@DrawableRes drawableRes: Int) = GarvelinImageResource.Drawable(drawableRes)
/**
 * No filterQuality is given here, so a bitmap wrapped by this helper keeps whatever Bitmap uses
 * when none is supplied.
 */
fun gkImageOf(imageBitmap: ImageBitmap) = GarvelinImageResource.Bitmap(imageBitmap)
/**
 * The compiler picks the overload by argument type, so an Int id, an ImageBitmap and an
 * ImageVector each map to their own kind.
 */
fun gkImageOf(imageVector: ImageVector) = GarvelinImageResource.Vector(imageVector)
