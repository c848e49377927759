package com.garvelin.devicesync.hardware

import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import com.garvelin.devicesync.testdevices.ContourUsbMeter
import com.garvelin.devicesync.testdevices.ShadowUsbLink
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** USB detection: the attached device's vendor and product id looked up in the app's device list. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLink::class])
class UsbHelperTest {

    private fun detect(vendorId: Int, productId: Int): SyncDeviceType {
        ShadowUsbLink.attach(ContourUsbMeter(readings = emptyList()), vendorId, productId, UsbConstants.USB_CLASS_HID)
        UsbHelper.initUsbHelper(RuntimeEnvironment.getApplication())
        return UsbHelper.getInstance().detectAndSetSupportedDevice()
    }

    @Test
    fun aListedMeterIsDetectedAndSelected() {
        assertEquals(SyncDeviceType.BAYER_CONTOUR_NEXT_USB, detect(6777, 29712))
        assertTrue(UsbHelper.getInstance().hasPermission())
    }

    @Test
    fun anUnlistedDeviceSelectsNothing() {
        assertEquals(SyncDeviceType.NO_METER, detect(0x1234, 1))
        assertFalse(UsbHelper.getInstance().hasPermission())
    }

    /** The Verio-type meters share one USB id: the one being synced is selected. */
    @Test
    fun aVerioTypeMeterIsSelectedAsTheTypeBeingSynced() {
        ShadowUsbLink.attach(ContourUsbMeter(readings = emptyList()), 0x2766, 0, UsbConstants.USB_CLASS_HID)
        UsbHelper.initUsbHelper(RuntimeEnvironment.getApplication())
        assertEquals(SyncDeviceType.VERIO_FLEX, UsbHelper.getInstance().detectAndSetSupportedDevice(SyncDeviceType.VERIO_FLEX))
    }

    /** A USB meter chosen for a sync but not plugged in: permission is denied, not asked for a missing device. */
    @Test
    fun noAttachedMeterIsDeniedPermission() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        ReflectionHelpers.setStaticField(UsbHelper::class.java, "instance", null)
        UsbHelper.initUsbHelper(app)
        var granted: Boolean? = null
        UsbHelper.getInstance().requestDevicePermission(app) { answer, _ -> granted = answer }
        assertEquals(false, granted)
    }
}
