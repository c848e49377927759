/*
 * Drives a tutorial activity's own view model, obtained through Koin, through its states. It
 * should show Instructions on start, Searching(Scanning) after addBluetoothDevice, and Syncing
 * once a progress event is emitted into the event handler. Each state is awaited by polling rather
 * than checked once.
 */
package com.garvelin.library.viewmodel

import android.os.Looper
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.di.FensalorKoinComponent
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorEventHandlerProtocol
import com.garvelin.library.activity.GenericFensalorTutorialActivity
import com.garvelin.library.tutorial.event.TutorialSearchState
import com.garvelin.library.tutorial.event.TutorialState
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GenericFensalorTutorialViewModelTest {

    /**
     * Polls for up to 10 s of real time, idling the main looper and sleeping 20 ms each round. If
     * the expected state never comes, the final assertEquals reports the last state seen.
     */
    private fun GenericFensalorTutorialViewModel.awaitState(expected: TutorialState) {
        val end = System.currentTimeMillis() + 10_000
        while (uiState.value.tutorialState != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(expected, uiState.value.tutorialState)
    }

    @Test
    fun tutorialMovesFromInstructionsToSearchingToSyncingWhenTheEngineReportsTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        val type = SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT
        // The id given here is the one the progress event below carries; the event pairs it with
        // the same device type.
        val intent = GenericFensalorTutorialActivity.createIntent(app, type, "meter-1")
        val activity = Robolectric.buildActivity(GenericFensalorTutorialActivity::class.java, intent).setup().get()
        // the activity's own view model, built by the app's Koin definition
        val viewModel = activity.getViewModel<GenericFensalorTutorialViewModel>()
        viewModel.awaitState(TutorialState.Instructions)

        // what the screen's AddBluetoothDevice action calls: the engine starts scanning
        viewModel.addBluetoothDevice()
        viewModel.awaitState(TutorialState.Searching(TutorialSearchState.Scanning))

        // the engine reports the meter reading at half way; the device manager's flow carries it
        val engineEvents = FensalorKoinComponent.createKoin(app).get<FensalorEventHandlerProtocol>()
        // type.fensalorDeviceType!! throws if the chosen type has no such mapping.
        engineEvents.emitDeviceEvent(FensalorDeviceEvent.ProgressUpdate(FensalorDeviceConfig("meter-1", type.fensalorDeviceType!!), 50))
        // An engine progress of 50 is expected as Syncing(45), so the view model does not pass the
        // percentage through unchanged.
        viewModel.awaitState(TutorialState.Syncing(45))
    }
}
