package com.garvelin.library.tutorial.specification

import androidx.compose.runtime.Composable
import com.garvelin.library.tutorial.GenericFensalorTutorial
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

/**
 * Excluded from the Jacoco coverage report; the empty trailing lambda means the preview ignores
 * any callback.
 */
@ExcludeFromJacocoGeneratedReport
@Composable
private fun UsbTutorialSpecificationPreview(
    genericFensalorTutorialUiState: GenericFensalorTutorialUiState,
) = GarvelinTheme {
    GenericFensalorTutorial(genericFensalorTutorialUiState) { }
}
