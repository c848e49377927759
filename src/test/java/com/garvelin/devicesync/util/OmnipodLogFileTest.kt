/*
 * Checks StorageUtility.getIBFFile against a simulated USB mass-storage drive exposed through
 * ShadowUsbLink. The file's bytes must come back unchanged, and no interface may stay claimed
 * after either a successful or a failed read. A volume holding only another file raises
 * IOException, and with no drive attached the call raises UsbCableUnpluggedException. Each test
 * except the last attaches a storage before reading.
 */
package com.garvelin.devicesync.util

import android.hardware.usb.UsbConstants
import com.garvelin.devicesync.testdevices.OmnipodStorage
import com.garvelin.devicesync.testdevices.ShadowUsbLink
import com.garvelin.util.exception.UsbCableUnpluggedException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.IOException

/** The pump controller's log file, read from its FAT12 drive over USB mass storage. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLink::class])
class OmnipodLogFileTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Attaches the drive with the mass-storage class, subclass 6 and protocol 0x50, which is the
     * SCSI command set over bulk-only transport.
     */
    private fun attach(storage: OmnipodStorage) =
        ShadowUsbLink.attach(storage, 0x1234, 0x0001, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)

    @Test
    fun readsThePumpLogFileFollowingItsClusterChain() {
        // The it / 256 term shifts the pattern every 256 bytes, so byte 256 is 1793 mod 256 = 1
        // rather than 0, and a block read from the wrong place would not match.
        val log = ByteArray(1300) { (it * 7 + it / 256).toByte() }
        attach(OmnipodStorage(log))
        assertArrayEquals(log, StorageUtility.getIBFFile(context).array())
    }

    @Test
    fun theDriveIsReleasedAfterReadingAndAfterAFailedRead() {
        attach(OmnipodStorage(ByteArray(100)))
        StorageUtility.getIBFFile(context)
        assertEquals(0, ShadowUsbLink.claimedInterfaces)
        // The root of this volume holds only the 8.3 entry README.TXT, so the read fails for lack
        // of the log file.
        attach(OmnipodStorage(ByteArray(10), "README  TXT"))
        assertThrows(IOException::class.java) { StorageUtility.getIBFFile(context) }
        assertEquals(0, ShadowUsbLink.claimedInterfaces)
    }

    @Test(expected = IOException::class)
    fun aVolumeWithoutLogFileFails() {
        attach(OmnipodStorage(ByteArray(10), "README  TXT"))
        StorageUtility.getIBFFile(context)
    }

    @Test(expected = UsbCableUnpluggedException::class)
    fun noDriveMeansTheCableIsUnplugged() {
        StorageUtility.getIBFFile(context)
    }
}
