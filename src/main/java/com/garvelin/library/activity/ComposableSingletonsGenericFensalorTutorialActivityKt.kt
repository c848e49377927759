package com.garvelin.library.activity

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.tutorial.event.TutorialState
import com.garvelin.library.tutorial.specification.screen.sampleTutorialMetaData
import com.garvelin.library.ui.compose.gkTextOf
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.syncdevicetypes.SyncDeviceType

// Tutorial screen filled with sample state and a no-op action handler
internal val genericFensalorTutorialSampleContent: @Composable () -> Unit = {
    GenericFensalorTutorialScreen(
        GenericFensalorTutorialUiState(
            syncDeviceType = SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE,
            tutorialState = TutorialState.Instructions,
            snackbarToShow = listOf(
                PermissionsUtil.PermissionSnackbarData(gkTextOf("Test"), gkTextOf("Action"))
            ),
            deviceMetaData = SyncDeviceType.CARESENS_DUAL.sampleTutorialMetaData()
        ),
        Modifier.fillMaxSize(),
        {}
    )
}
