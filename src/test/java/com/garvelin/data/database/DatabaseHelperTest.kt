/*
 * Exercises DatabaseHelper under Robolectric: schema creation, storing readings and events with
 * createOrUpdate, reading them back through its DAOs, and upgrading an on-disk database from
 * version 51 to 53. Before each test the helper's static instance is cleared by reflection. The
 * password, timestamps and upgrade providers are set before any getHelper call. The upgrade test
 * records which UpgradeHandler hooks run. Schema versions are checked by opening the file directly
 * with SQLiteDatabase, not through the helper.
 */
package com.garvelin.data.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.models.TrendArrow
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Names of the upgrade hooks that ran; migrateFensalorDevices also appends its sorted device
     * type names.
     */
    private val upgradeCalls = mutableListOf<String>()

    @Before
    fun setUp() {
        // Cleared first so that the providers set below apply to the helper each test opens.
        forgetHelper()
        DatabaseHelper.setDatabasePasswordProvider(object : DatabasePasswordProvider {
            override fun getPassword(context: Context) = "test-password"
        })
        // No last-sync time and a server offset of 0.
        DatabaseHelper.setTimestampsProvider(object : TimestampsProvider {
            override fun getLastSyncTimestamp(context: Context?): Long? = null
            override fun getServerOffset(context: Context?): Long? = 0L
        })
        DatabaseHelper.setUpgradeHandler(RecordingUpgradeHandler(upgradeCalls))
    }

    @Test
    fun createsTheSchemaAndStoresReadingsAndEventsThroughTheDaos() {
        val helper = DatabaseHelper.getHelper(context)
        // The bg of 12_000 is a raw stored value, compared below with the same number.
        val reading = GKReading(Date(1_700_000_000_000L), 12_000)
        val food = GKFood(Date(1_700_000_100_000L), "Apple", 15f)

        helper.createOrUpdate(context, reading)
        helper.createOrUpdate(context, food)

        // A newly created file is expected to carry schema version 53.
        assertEquals(53, openedVersion())
        val storedReading = helper.readingDao.queryForId(reading.guid)
        assertEquals(12_000, storedReading.bg)
        assertEquals(Date(1_700_000_000_000L), storedReading.timestampGMT)
        // createOrUpdate must mark the row as changed by the client and give updatedAt a positive
        // value.
        assertTrue(storedReading.updatedByClient && storedReading.updatedAt > 0)
        val storedFood = helper.foodDao.queryForAll().single()
        assertEquals("Apple", storedFood.name)
        // carbs is nullable, hence the !!; a delta of 0f demands an exact float match.
        assertEquals(15f, storedFood.carbs!!, 0f)
    }

    @Test
    fun upgradesADatabaseOfVersion51() {
        val current = DatabaseHelper.getHelper(context)
        // A count query ensures the version-53 file exists on disk before the helper is closed.
        current.readingDao.countOf()
        (current as DatabaseHelper).close()
        // Without clearing the singleton, the next getHelper would return the closed helper
        // instead of reopening the edited file.
        forgetHelper()
        // Take the file back to version 51: the two columns added by the 52 and 53 steps go.
        SQLiteDatabase.openDatabase(dbPath(), null, SQLiteDatabase.OPEN_READWRITE).use { db ->
            db.execSQL("ALTER TABLE meterreadings DROP COLUMN detailedMealTag")
            db.execSQL("ALTER TABLE egv DROP COLUMN cgmType")
            // Setting the version to 51 makes the next open run the upgrade steps from 51 onward.
            db.version = 51
        }

        // This call opens the version-51 file and so runs the upgrade and the handler hooks.
        val helper = DatabaseHelper.getHelper(context)
        val reading = GKReading(Date(1_700_000_000_000L), 5_500)
        // Writing and reading back detailedMealTag and cgmType proves that the two dropped columns
        // exist again.
        reading.detailedMealTag = GKReading.DetailedTag.BEFORE_LUNCH
        helper.createOrUpdate(context, reading)
        val egv = GKEgv(14_000, TrendArrow.FLAT, Date(1_700_000_000_000L), Date(1_700_000_000_000L))
        egv.cgmType = "g7"
        helper.createOrUpdate(context, egv)

        assertEquals(GKReading.DetailedTag.BEFORE_LUNCH, helper.readingDao.queryForId(reading.guid).detailedMealTag)
        assertEquals("g7", helper.egvDao.queryForId(egv.guid).cgmType)
        assertEquals(53, openedVersion())
        // containsAll ignores order and extra entries such as clearPreferences; the Fensalor entry
        // must name exactly the two Ascensia types, sorted.
        assertTrue(upgradeCalls.containsAll(listOf("identifyUser", "migrateToGoalsV2",
            "migrateFensalorDevices[ASCENSIA_CONTOUR_NEXT_ONE, ASCENSIA_CONTOUR_NEXT_ONE_BT]")))
    }

    private fun dbPath() = context.getDatabasePath(DatabaseHelper.DATABASE_NAME).path

    /**
     * Reads the file's version read-only, independently of the helper.
     */
    private fun openedVersion() =
        SQLiteDatabase.openDatabase(dbPath(), null, SQLiteDatabase.OPEN_READONLY).use { it.version }

    /** The helper is a process-wide singleton; each test starts from a new application. */
    private fun forgetHelper() {
        // The receiver is null because instance is a static field.
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Four of the thirteen hooks record a call; the other nine do nothing.
     */
    private class RecordingUpgradeHandler(private val calls: MutableList<String>) : UpgradeHandler {
        override fun migrateDb(context: Context, isFensalor: Boolean, passwordProvider: DatabasePasswordProvider) {}
        override fun clearPreferences(context: Context) { calls += "clearPreferences" }
        override fun migratePairedDeviceToGarvelinBleLibrary(context: Context) {}
        override fun migrateStoredBleDevicesTo5_16(context: Context) {}
        /**
         * For the set {ASCENSIA_CONTOUR_NEXT_ONE_BT, ASCENSIA_CONTOUR_NEXT_ONE} this appends
         * "migrateFensalorDevices[ASCENSIA_CONTOUR_NEXT_ONE, ASCENSIA_CONTOUR_NEXT_ONE_BT]", the
         * sorted list's toString.
         */
        override fun migrateFensalorDevices(syncDeviceTypes: Set<SyncDeviceType>) { calls += "migrateFensalorDevices" + syncDeviceTypes.map { it.name }.sorted() }
        override fun clearMedicationPreferencesUpgraded(context: Context) {}
        override fun migrateDevicesToServer(context: Context) {}
        override fun removeServerSyncParams(context: Context, type: Class<*>) {}
        override fun createPendingGoals(context: Context) {}
        override fun migrateToGoalsV2(context: Context) { calls += "migrateToGoalsV2" }
        override fun migrateInactiveDevices(context: Context) {}
        override fun identifyUser(context: Context) { calls += "identifyUser" }
        override fun migrateNfcConnectionType(context: Context) {}
    }
}
