/*
 * Draws the back arrow icon button. Its action wraps the same nullable dispatcher owner, so a null
 * owner yields a button whose press does nothing.
 */
package com.garvelin.logbook.activity

import androidx.activity.OnBackPressedDispatcherOwner
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable

import com.garvelin.library.ui.compose.GarvelinIconButton
import com.garvelin.library.ui.compose.gkImageOf

internal class EditPenInsulinDoseScaffoldNavIcon(
    private val backPressDispatcherOwner: OnBackPressedDispatcherOwner?
) {

    @Composable
    operator fun invoke() {
        // A new back action object is built on each recomposition and passed as the click handler.
        GarvelinIconButton(
            gkImageOf(Icons.Filled.ArrowBack),
            EditPenInsulinDoseScaffoldBackAction(
                backPressDispatcherOwner = backPressDispatcherOwner
            )
        )
    }
}
