/*
 * Draws a background-sync label beside a switch, with light and dark previews. The caller owns the
 * on/off value: the row shows isBackgroundSync and reports taps through onBackgroundCheck.
 */
package com.garvelin.library.tutorial.specification.screen

import android.content.res.Configuration.UI_MODE_NIGHT_YES
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.garvelin.library.R
import com.garvelin.library.ui.compose.GarvelinSwitch
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.ui.compose.gkTextOf

@Composable
fun BackgroundSyncToggleRow(
    isBackgroundSync: Boolean,
    onBackgroundCheck: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // lambda.
    val rowContentDescription = stringResource(id = R.string.background_sync)
    Row(
        modifier = modifier
            .padding(4.dp)
            .semantics(mergeDescendants = false) {
                // mergeDescendants = false keeps the text and the switch as separate accessibility
                // nodes under this description.
                contentDescription = rowContentDescription
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all the width the switch leaves, which pushes the switch to
        // the end.
        GarvelinText(
            gkTextOf(R.string.background_sync),
            modifier = Modifier.weight(
                weight = 1f,
            ),
            style = GarvelinTheme.typography.bodyLarge,
            color = GarvelinTheme.colorTheme.secondaryText,
        )
        // The new checked value is dropped, so the switch moves only when the caller flips
        // isBackgroundSync.
        GarvelinSwitch(
            checked = isBackgroundSync,
            onCheckedChange = { onBackgroundCheck() },
        )
    }
}

@Composable
@Preview(name = "light", showBackground = true)
@Preview(
    name = "dark",
    showBackground = true,
    uiMode = UI_MODE_NIGHT_YES,
)
fun BackgroundSyncToggleRowPreview() {
    GarvelinTheme {
        BackgroundSyncToggleRow(false, {})
    }
}
