/*
 * Checks three parts of SyncDeviceType under Robolectric: how stored strings map back to enum
 * values, how the transport and tutorial flags sort devices, and how SyncDeviceConstants groups
 * the supported types by manufacturer for the picker. The grouping call takes the Robolectric
 * application context, a predicate, a flag and a list of recent devices. It returns a map from
 * manufacturer to a list of device types.
 */
package com.garvelin.syncdevicetypes

import com.annimon.stream.function.Predicate
import com.fensalor.device.FensalorDeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncDeviceTypeTest {

    @Test
    fun storedNamesResolveByUniqueNameThenEnumNameElseNoMeter() {
        // "ascensiacontourone" is not an enum name, so this match can only come from the
        // unique-name lookup, which fromString tries first.
        assertEquals(SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT, SyncDeviceType.fromString("ascensiacontourone"))
        assertEquals(SyncDeviceType.SANOFI_SOLOSMART, SyncDeviceType.fromString("SANOFI_SOLOSMART"))
        // Unknown and null input both give NO_METER, never null, so callers need no null check.
        assertEquals(SyncDeviceType.NO_METER, SyncDeviceType.fromString("no such meter"))
        assertEquals(SyncDeviceType.NO_METER, SyncDeviceType.fromString(null))
        // "unknown" is dropped and the second DEXCOM_G6 is not repeated, so four inputs give two
        // results, kept in first-seen order.
        assertEquals(
            listOf(SyncDeviceType.DEXCOM_G6, SyncDeviceType.VERIO_FLEX),
            SyncDeviceType.fromListOfStrings(listOf("DEXCOM_G6", "unknown", "VERIO_FLEX", "DEXCOM_G6"))
        )
    }

    @Test
    fun transportDecidesHowADeviceIsReached() {
        assertTrue(SyncDeviceType.ACCU_CHEK_GUIDE.usesBluetooth())
        assertTrue(SyncDeviceType.isBleAccuChek(SyncDeviceType.ACCU_CHEK_GUIDE))
        // Of the two Accu-Chek types, only the Guide counts as a BLE Accu-Chek.
        assertFalse(SyncDeviceType.isBleAccuChek(SyncDeviceType.ACCU_CHEK_AVIVA))
        assertTrue(SyncDeviceType.INSULET_DASH.usesUsb())
        assertTrue(SyncDeviceType.NOVO_NOVOPEN.usesNfc())
        // For this NFC pen, the engine's tutorial flag and the generic one are expected to differ.
        assertTrue(SyncDeviceType.NOVO_NOVOPEN.isFensalorTutorial)
        assertFalse(SyncDeviceType.NOVO_NOVOPEN.isGenericTutorial())
        assertTrue(SyncDeviceType.TEMPO_SMART_BUTTON.isBleInsulinPen)
        assertFalse(SyncDeviceType.TEMPO_SMART_BUTTON.isBleMeter)
        assertTrue(SyncDeviceType.NIPRO_TRUE_METRIX_AIR.supportsMultipleBleMeter())
        assertFalse(SyncDeviceType.ACCU_CHEK_GUIDE.supportsMultipleBleMeter())
        // a device added from the hub is kept at once, a single Bluetooth one once paired
        assertTrue(SyncDeviceType.BAYER_CONTOUR_USB.shouldCreateGKSelectedDevice())
        assertFalse(SyncDeviceType.DEXCOM_TRANSMITTER.shouldCreateGKSelectedDevice())
        // the engine's device types lead back to the app's, the Contour Next One by its link
        assertEquals(
            SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT,
            SyncDeviceType.entries.find { it.fensalorDeviceType == FensalorDeviceType.FENSALOR_DEVICE_ASCENSIA_CONTOUR_NEXT_ONE_BLE }
        )
        // A type without an engine link has a null fensalorDeviceType, so the find above can only
        // match types that carry one.
        assertNull(SyncDeviceType.ACCU_CHEK_GUIDE.fensalorDeviceType)
    }

    @Test
    fun deviceListGroupsSupportedTypesByManufacturer() {
        val context = RuntimeEnvironment.getApplication()
        val recent = mutableListOf(SyncDeviceType.VERIO, SyncDeviceType.ACCU_CHEK_GUIDE)
        val groups = SyncDeviceConstants.getSupportedSyncDevicesForSupportedTransports(
            context, Predicate { !it.isPump }, false, recent
        )

        // USB meters stay out without USB host mode, pumps are filtered, test devices unsupported
        assertTrue(groups[SyncDeviceManufacturer.ACCU_CHEK]!!.contains(SyncDeviceType.ACCU_CHEK_GUIDE))
        assertFalse(groups[SyncDeviceManufacturer.BAYER]!!.contains(SyncDeviceType.BAYER_CONTOUR_NEXT_USB))
        // A manufacturer whose types are all left out has no entry at all, not an empty list, so
        // lookups must handle null.
        assertNull(groups[SyncDeviceManufacturer.INSULET])
        assertNull(groups[SyncDeviceManufacturer.TEST])
        // the most recent device comes first
        assertEquals(listOf(SyncDeviceType.ACCU_CHEK_GUIDE, SyncDeviceType.VERIO), groups[SyncDeviceManufacturer.RECENT])
    }
}
