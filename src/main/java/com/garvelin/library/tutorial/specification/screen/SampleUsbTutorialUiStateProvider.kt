/*
 * Feeds Compose previews with the sample tutorial states for the ASCENSIA_CONTOUR_NEXT_ONE device
 * type.
 */
package com.garvelin.library.tutorial.specification.screen

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.utilities.ExcludeFromJacocoGeneratedReport
import com.garvelin.syncdevicetypes.SyncDeviceType

@ExcludeFromJacocoGeneratedReport
class SampleUsbTutorialUiStateProvider : PreviewParameterProvider<GenericFensalorTutorialUiState> {

    /**
     * This provider differs from the GATT provider only in the device type passed to createStates.
     */
    override val values: Sequence<GenericFensalorTutorialUiState> =
        SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE.createStates()
}
