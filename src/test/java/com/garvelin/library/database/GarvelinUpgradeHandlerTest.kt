/*
 * Stores two paired meters of the same type in BleMeterStorageManager, runs the migration into the
 * BLE library and checks that the app's BLE manager then lists both addresses. This shows that one
 * meter of a type does not overwrite the other.
 */
package com.garvelin.library.database

import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.logbook.application.MyApplication
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GarvelinUpgradeHandlerTest {

    @Test
    fun twoPairedMetersOfOneTypeKeepTheirOwnAddressesInTheBleLibrary() {
        val context = RuntimeEnvironment.getApplication()
        // Both meters share the type ACCU_CHEK_GUIDE and differ only in their address.
        BleMeterStorageManager.putBleMeter(context, "00:11:22:33:44:01", SyncDeviceType.ACCU_CHEK_GUIDE)
        BleMeterStorageManager.putBleMeter(context, "00:11:22:33:44:02", SyncDeviceType.ACCU_CHEK_GUIDE)

        GarvelinUpgradeHandler.migratePairedDeviceToGarvelinBleLibrary(context)

        assertEquals(setOf("00:11:22:33:44:01", "00:11:22:33:44:02"),
            MyApplication.application.getABleManager().listOfPairedDevice.map { it.address }.toSet())
    }
}
