/*
 * Feeds Compose previews that take this provider with the sample tutorial states built for the
 * BEURER_GL49 device type. Each preview renders one tutorial step.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport
import com.garvelin.syncdevicetypes.SyncDeviceType

@ExcludeFromJacocoGeneratedReport
class SampleGattTutorialUiStateProvider : PreviewParameterProvider<GenericFensalorTutorialUiState> {

    /**
     * The sequence is built once, when the provider is constructed.
     */
    override val values: Sequence<GenericFensalorTutorialUiState> =
        SyncDeviceType.BEURER_GL49.createStates()
}
