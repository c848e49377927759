/*
 * Makes clickable controls out of GarvelinIcon by nesting it in a Material IconButton;
 * GarvelinCloseButton fixes the close icon and a localized label on top of GarvelinIconButton, and
 * a preview renders it inside GarvelinTheme.
 */
package com.garvelin.library.ui.compose

import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.garvelin.library.R
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@Composable
@ExcludeFromJacocoGeneratedReport
fun GarvelinCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // An icon-only button has no visible text, so the string resource gives screen readers a label
    // for it.
    GarvelinIconButton(
        icon = gkImageOf(R.drawable.close_icon),
        onClick = onClick,
        modifier = modifier,
        contentDescription = stringResource(id = R.string.close_capital_c)
    )
}

@Preview
@Composable
@ExcludeFromJacocoGeneratedReport
fun GarvelinCloseButtonPreview() {
    GarvelinTheme {
        // The empty lambda is enough because the preview only shows how the button looks.
        GarvelinCloseButton(onClick = {})
    }
}

@Composable
@ExcludeFromJacocoGeneratedReport
fun GarvelinIconButton(
    icon: GarvelinImageResource,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null
) {
    // IconButton owns the click handling and touch target. The icon only draws inside it, so the
    // modifier goes here, not on GarvelinIcon.
    IconButton(
        onClick = onClick,
        modifier = modifier
    ) {
        // Only the icon and its description reach GarvelinIcon; with a null description the button
        // has no spoken label.
        GarvelinIcon(
            icon = icon,
            contentDescription = contentDescription
        )
    }
}
