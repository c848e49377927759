/*
 * Renders the tutorial inside a Scaffold whose snackbar host is driven by the state's
 * snackbarToShow queue, and passes every user action straight through to the caller's
 * tutorialAction callback.
 */
package com.garvelin.library.activity

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.garvelin.library.tutorial.GenericFensalorTutorial
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.ui.compose.GarvelinTheme
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport

@Composable
internal fun GenericFensalorTutorialScreen(
    state: GenericFensalorTutorialUiState,
    modifier: Modifier = Modifier,
    tutorialAction: (TutorialAction) -> Unit,
) {
    val context = LocalContext.current
    val snackbarState = remember { SnackbarHostState() }
    // Shows the first queued snackbar and runs its action when the user taps it
    LaunchedEffect(state.snackbarToShow) {
        // The effect is keyed on the list, so a new list cancels any snackbar still waiting and
        // starts again; an empty list shows nothing, and nothing here removes the shown entry.
        if (state.snackbarToShow.isEmpty()) return@LaunchedEffect
        val snackbarData = state.snackbarToShow.first()
        // An empty label becomes null so the snackbar shows no action button.
        val actionLabel = snackbarData.actionLabel.asString(context).ifEmpty { null }
        // showSnackbar suspends until the snackbar is dismissed, times out or its action is
        // tapped.
        val result = snackbarState.showSnackbar(
            message = snackbarData.message.asString(context),
            actionLabel = actionLabel,
        )
        if (result == SnackbarResult.ActionPerformed) {
            snackbarData.action.invoke()
        }
    }
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarState) },
        backgroundColor = GarvelinTheme.colorTheme.surface,
    ) {
        GenericFensalorTutorial(state, Modifier.padding(it), tutorialAction)
    }
}

@ExcludeFromJacocoGeneratedReport
@Composable
private fun GenericFensalorTutorialScreenPreview() {
    // Preview renders the sample content inside the app theme.
    GarvelinTheme {
        genericFensalorTutorialSampleContent()
    }
}
