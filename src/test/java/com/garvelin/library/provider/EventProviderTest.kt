/*
 * Fills the app's database through DatabaseHelper's DAOs, then reads it back through
 * CroEventProvider's events path with the content resolver. setUp clears the helper's singleton
 * and installs its password, timestamps and upgrade providers, so each test's getHelper opens a
 * helper that has them.
 */
package com.garvelin.library.provider

import android.net.Uri
import com.garvelin.cro.provider.CroEventProvider
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.UpgradeHandler
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.library.database.GarvelinDatabasePasswordProvider
import com.garvelin.library.database.GarvelinTimestampsProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EventProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val authority = "com.garvelin.cro.EventProvider"

    @Before
    fun setUp() {
        // Clears DatabaseHelper's static singleton, so getHelper in the test builds a new helper
        // after the providers below are set.
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DatabaseHelper.setDatabasePasswordProvider(GarvelinDatabasePasswordProvider)
        DatabaseHelper.setTimestampsProvider(GarvelinTimestampsProvider)
        // A proxy that returns null from every UpgradeHandler call and does nothing else.
        DatabaseHelper.setUpgradeHandler(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UpgradeHandler::class.java)) { _, _, _ -> null } as UpgradeHandler)
    }

    @Test
    fun eventsQueryUnitesTheTablesNewestFirstAndLeavesOutDeletedRows() {
        val helper = DatabaseHelper.getHelper(context)
        helper.readingDao.create(GKReading(Date(1_000_000), 120).apply { guid = "r1" })
        // The newest row, but soft-deleted, so the events query must leave it out.
        helper.readingDao.create(GKReading(Date(3_000_000), 90).apply { guid = "r2"; softDeleted = true })
        helper.noteDao.create(GKNote().apply { guid = "n1"; timestampGMT = Date(2_000_000); comments = "walk" })

        // The provider is registered only after the rows exist, and the query then goes through
        // the content resolver.
        Robolectric.setupContentProvider(CroEventProvider::class.java, authority)
        val cursor = context.contentResolver.query(Uri.parse("content://$authority/events"), null, null, null, "timestamp DESC")!!

        val rows = mutableListOf<Pair<String, Long>>()
        while (cursor.moveToNext()) {
            rows += cursor.getString(cursor.getColumnIndexOrThrow(LibraryEventProvider.EVENT_TABLE_NAME_FIELD)) to
                cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))
        }
        cursor.close()
        // Rows from different tables come out by timestamp, newest first: the note at 2,000,000 ms
        // comes before the reading at 1,000,000 ms, and r2 at 3,000,000 ms is absent.
        assertEquals(listOf("notes" to 2_000_000L, "meterreadings" to 1_000_000L), rows)
    }

    @Test
    fun eventsQueryReadsAFoodsSourceByName() {
        DatabaseHelper.getHelper(context).foodDao.create(GKFood().apply {
            guid = "f1"; timestampGMT = Date(1_000_000); name = "Apple"; source = "Nutritionix"
        })

        Robolectric.setupContentProvider(CroEventProvider::class.java, authority)
        val cursor = context.contentResolver.query(Uri.parse("content://$authority/events"), null, null, null, null)!!
        cursor.moveToFirst()
        // The food's source string is returned in a source column of the united events.
        assertEquals("Nutritionix", cursor.getString(cursor.getColumnIndexOrThrow("source")))
        cursor.close()
    }
}
