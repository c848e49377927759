package com.garvelin.devicesync.libaums

import android.hardware.usb.UsbConstants
import com.garvelin.devicesync.libaums.fs.fat12.Fat12FileSystem
import com.garvelin.devicesync.testdevices.OmnipodStorage
import com.garvelin.devicesync.testdevices.ShadowUsbLink
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLink::class])
class OmnipodLogFileTest {

    private fun attach(storage: OmnipodStorage) =
        ShadowUsbLink.attach(storage, 0x1234, 0x0001, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)

    private fun readLogFile() = UsbMassStorageDevice.getMassStorageDevices(RuntimeEnvironment.getApplication())
        .single().apply { init() }.blockDevice.let { Fat12FileSystem.read(it).readOmnipodFile() }

    @Test
    fun readsThePumpLogFileFollowingItsClusterChain() {
        val log = ByteArray(1300) { (it * 7 + it / 256).toByte() }
        attach(OmnipodStorage(log))
        assertArrayEquals(log, readLogFile().array())
    }

    @Test(expected = IOException::class)
    fun aVolumeWithoutLogFileFails() {
        attach(OmnipodStorage(ByteArray(10), "README  TXT"))
        readLogFile()
    }
}
