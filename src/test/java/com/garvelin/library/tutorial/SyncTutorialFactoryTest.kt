/*
 * Builds the sync tutorial for several device types through SyncTutorialFactory.buildTutorial and
 * checks each screen's type, image, text and progress number. build passes the device type and
 * whether it is already paired, keeps the other arguments fixed and returns only the list of
 * screens.
 */
package com.garvelin.library.tutorial

import com.garvelin.library.R
import com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType.*
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.exception.MeterNotSupportedException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTutorialFactoryTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun build(type: SyncDeviceType, alreadyPaired: Boolean = false) =
        SyncTutorialFactory.buildTutorial(type, alreadyPaired, false, context, null).screens

    @Test
    fun bleMeterGetsThePairingFlowWithItsOwnImagesAndNumberedSteps() {
        val screens = build(SyncDeviceType.ACCU_CHEK_GUIDE)

        // The pairing flow's three middle steps are CUSTOM screens, and both error screens come
        // last.
        assertEquals(listOf(START_PAIRING, METER_SEARCH, CUSTOM, CUSTOM, CUSTOM, BACKGROUND_SYNC_END, SYNC_ERROR, SCAN_ERROR),
            screens.map { it.screenType })
        assertEquals(R.drawable.accuchek_guide_settings_screen, screens[0].imageId)
        assertEquals(R.string.meter_not_found_desc_guide, screens.last().textStringId)
        // Every screen here is numbered, from 1 to 8 in order.
        assertEquals((1..8).toList(), screens.map { it.progressPosition })
    }

    @Test
    fun nfcPenGetsTheNovoPenFlowAndItsBeginScreenIsNotNumbered() {
        val screens = build(SyncDeviceType.NOVO_NOVOPEN)

        // No stored user: prime detection is off, so no PRIME_DETECTION screen.
        assertEquals(listOf(BEGIN, CUSTOM, END, CUSTOM, SYNC_ERROR), screens.map { it.screenType })
        assertEquals(R.drawable.insulin_pen_novopen_large, screens[0].imageId)
        // The BEGIN screen has position 0 and the rest count from 1, unlike the BLE flow above.
        assertEquals(listOf(0, 1, 2, 3, 4), screens.map { it.progressPosition })
    }

    @Test
    fun usbMeterGetsTheCableStepsUnlessAlreadyPaired() {
        val screens = build(SyncDeviceType.BAYER_CONTOUR_NEXT_USB)
        assertEquals(listOf(BEGIN, CUSTOM, END), screens.map { it.screenType })
        assertEquals(R.drawable.bayer_contour_usb_blank, screens[0].imageId)
        assertEquals(R.drawable.plug_into_android, screens[2].imageId)

        // An already paired USB meter skips the cable steps and gets only the END screen.
        assertEquals(listOf(END), build(SyncDeviceType.BAYER_CONTOUR_NEXT_USB, alreadyPaired = true).map { it.screenType })
    }

    @Test(expected = MeterNotSupportedException::class)
    fun typeNotSupportedThisReleaseIsRefused() {
        // ANIMAS gets no tutorial and is refused with MeterNotSupportedException.
        build(SyncDeviceType.ANIMAS)
    }
}
