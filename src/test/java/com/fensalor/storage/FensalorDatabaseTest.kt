/*
 * Checks under Robolectric that a device configuration added through FensalorDeviceRepository,
 * backed by the device DAO of the shared FensalorDatabase, can be read back by guid and in the
 * full list, and then removed. The repository's suspending calls run inside runBlocking. The
 * database is closed at the end.
 */
package com.fensalor.storage

import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceRepository
import com.fensalor.device.FensalorDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FensalorDatabaseTest {

    @Test
    fun addedDevicesAreStoredReadBackAndRemoved() = runBlocking {
        // The database is obtained from the Robolectric application; the same instance is closed
        // at the end of the test.
        val database = FensalorDatabase.getInstance(RuntimeEnvironment.getApplication())
        val repository = FensalorDeviceRepository(database.deviceDao(), Dispatchers.IO)
        val pen = FensalorDeviceConfig(
            "pen-1", FensalorDeviceType.FENSALOR_DEVICE_SANOFI_SOLO_SMART,
            insulinPen = "pen", connectionState = FensalorConnectionState.CONNECTED
        )

        repository.addDevice(pen)
        // The !! makes the test fail at once if no row is found for the guid just added.
        val stored = repository.getDevice("pen-1")!!
        assertEquals(FensalorDeviceType.FENSALOR_DEVICE_SANOFI_SOLO_SMART, stored.fensalorDeviceType)
        assertEquals("pen", stored.insulinPen)
        // The full list must hold exactly the one added guid, so any other stored device would
        // fail this check.
        assertEquals(listOf("pen-1"), repository.getAllDevices().map { it.guid })

        repository.removeDevice("pen-1")
        // After removal, a lookup by the same guid returns null rather than throwing.
        assertNull(repository.getDevice("pen-1"))
        database.close()
    }
}
