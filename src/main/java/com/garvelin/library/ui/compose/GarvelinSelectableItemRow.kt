/*
 * Draws one selectable list row with a caller-supplied image, a label in the theme's bodySmall
 * style, a radio button at the trailing end, and an optional divider underneath. The caller owns
 * the selection state: it passes isSelected and updates it in onClick.
 */
package com.garvelin.library.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun GarvelinSelectableItemRow(
    image: (@Composable () -> Unit),
    label: (@Composable () -> Unit),
    isSelected: Boolean,
    showDivider: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(modifier) {
        // clickable comes before heightIn, so the touch target covers the whole row of at least
        // 56dp. mergeDescendants makes accessibility services read the image, label and radio as
        // one radio-button item.
        Box(
            modifier = Modifier
                .clickable(role = Role.RadioButton, onClick = onClick)
                .semantics(mergeDescendants = true) {}
                .heightIn(min = 56.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                image()
                Spacer(modifier = Modifier.width(8.dp))
                ProvideTextStyle(value = GarvelinTheme.typography.bodySmall) {
                    label()
                }
                // Weight 1f takes all leftover width, so the radio button stays at the trailing
                // edge whatever the label length.
                Spacer(modifier = Modifier.weight(1f))
                // The second argument is null because the enclosing Box already handles the click.
                GarvelinRadioButton(isSelected, null)
            }
        }

        if (showDivider) {
            Divider(thickness = 1.dp)
        }
    }
}
