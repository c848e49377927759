/*
 * Draws a GarvelinImageResource as a Material Icon by branching on its kind, handing the caller's
 * modifier and content description to whichever Icon overload it picks; a preview shows one
 * drawable inside GarvelinTheme.
 */
package com.garvelin.library.ui.compose

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.garvelin.library.R
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it; pass
 * text when the icon alone carries meaning.
 */
@Composable
fun GarvelinIcon(
    icon: GarvelinImageResource,
    modifier: Modifier = Modifier,
    contentDescription: String? = null
) {
    // Each kind of GarvelinImageResource needs its own Material Icon overload. A new kind needs a
    // branch here and in GarvelinImage.
    when (icon) {
        is GarvelinImageResource.Bitmap -> {
            Icon(
                bitmap = icon.imageBitmap,
                contentDescription = contentDescription,
                modifier = modifier
            )
        }

        is GarvelinImageResource.Drawable -> {
            Icon(
                painter = icon.asPainter(),
                contentDescription = contentDescription,
                modifier = modifier
            )
        }

        is GarvelinImageResource.Vector -> {
            Icon(
                imageVector = icon.imageVector,
                contentDescription = contentDescription,
                modifier = modifier
            )
        }
    }
}

@Preview
@Composable
@ExcludeFromJacocoGeneratedReport
fun GarvelinIconPreview() {
    GarvelinTheme {
        // The argument is a drawable id, so this preview only exercises the Drawable branch.
        GarvelinIcon(icon = gkImageOf(R.drawable.check_circle_standard_5))
    }
}
