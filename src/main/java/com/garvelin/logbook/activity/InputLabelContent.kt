/*
 * Renders the given text resource at full width; because the class has a composable invoke
 * operator, an instance can be called wherever a composable lambda is expected.
 */
package com.garvelin.logbook.activity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garvelin.library.ui.compose.GarvelinText
import com.garvelin.library.ui.compose.GarvelinTextResource

internal class InputLabelContent(private val inputLabel: GarvelinTextResource) {
    @Composable
    operator fun invoke() {
        GarvelinText(
            text = inputLabel,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
