/*
 * Contract for a per-device tutorial: it draws its screen from the shared tutorial UI state and
 * reports user events through tutorialAction.
 */
package com.garvelin.library.tutorial.specification

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.tutorial.event.TutorialAction

interface TutorialDeviceSpecification {
    val tutorialAction: (TutorialAction) -> Unit

    @Composable
    fun CreateScreen(uiState: GenericFensalorTutorialUiState, modifier: Modifier)
}
