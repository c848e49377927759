/*
 * Wraps the Material determinate linear progress bar so its track uses the library's secondary
 * border colour, and adds a themed preview.
 */
package com.garvelin.library.ui.compose

import androidx.compose.material.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import com.garvelin.library.R
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@ExcludeFromJacocoGeneratedReport
@Composable
fun GarvelinProgressIndicator(progress: Float, modifier: Modifier = Modifier) {
    // Only the track colour is overridden, and the fill colour stays the Material default.
    LinearProgressIndicator(
        progress = progress,
        modifier = modifier,
        backgroundColor = colorResource(R.color.borderSecondary)
    )
}

@ExcludeFromJacocoGeneratedReport
@Preview
@Composable
fun GarvelinProgressIndicatorPreview() {
    GarvelinTheme {
        GarvelinProgressIndicator(progress = 0.3f)
    }
}
