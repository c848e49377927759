/*
 * Runs the app's sync stack against a server started before each test. Retrofit clients point at
 * that server, cookies live in memory, and setUp resets and wires DatabaseHelper, GetParamManager
 * and ServerSyncUtility in that order. Tests sign in through a small Account interface, create
 * rows locally and upload them. They then wipe the database and the stored sync positions and
 * download again to compare the copies. Because sync runs asynchronously, awaitSync polls a
 * completion flag while idling the main looper.
 */
package com.garvelin.serversync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.DatabasePasswordProvider
import com.garvelin.data.database.TimestampsProvider
import com.garvelin.data.database.UpgradeHandler
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKKetone
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.networking.AuthorizationException
import com.garvelin.networking.ComplexProcessComponent
import com.garvelin.networking.retrofit2.CookieJar
import com.garvelin.networking.retrofit2.CookieProvider
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.networking.retrofit2.UrlProvider
import com.garvelin.server.StandInServer
import com.garvelin.stats.ReadingStatsComputer
import com.garvelin.stats.ServerStatsComputer
import com.garvelin.util.DateUtil
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import java.lang.reflect.Proxy
import java.util.Date
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ServerSyncTest {
    /**
     * A getter, so each use reads the current application instead of one captured when the
     * instance was built.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    /**
     * Replaced whenever the app stores cookies through putCookies, so later requests send the
     * latest session cookie.
     */
    private var jar = CookieJar.CookieJarToString().get(null as String?)
    /**
     * Read and written only through the data handler built in setUp; it starts empty for each
     * test.
     */
    private var localUser: GKUser? = null

    /** The app's URL setting, pointed at the stand-in. */
    private val urls = object : UrlProvider {
        // All three URLs resolve to the same server and are read on each call, so they follow the
        // instance started in setUp.
        override fun getBaseApiUrl(context: Context) = server.url()
        override fun getOmnipodMiddlewareUrl(context: Context) = server.url()
        override fun getAnalyzerUrl(context: Context) = server.url()
    }

    /** The cookie store the app keeps in its preferences, here in memory. */
    private val cookies = object : CookieProvider {
        override fun getCookies(context: Context) = jar
        override fun putCookies(context: Context, cookieJar: CookieJar) { jar = cookieJar }
        // Joins the entries in cookie-header form; for example, entries a=1 and b=2 give "a=1;
        // b=2".
        override fun getCookiesString(context: Context) = jar.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * Retrofit endpoints relative to the server's base URL, used only to create the account and
     * sign in.
     */
    interface Account {
        @POST("users")
        fun create(@Body body: JsonObject): Call<JsonElement>

        @POST("users/sign_in")
        fun signIn(@Body body: JsonObject): Call<JsonElement>
    }

    @Before
    fun setUp() {
        // Started first, because the URL provider reads server.url() on every request.
        server = StandInServer.start()
        // Sets the version name the shadow package manager reports for this app.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "4.4-209-abc123"
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability, so code that checks for internet
        // access finds it.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // Clears the helper singleton through reflection, so the next getHelper builds a new
        // helper with the providers set below.
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DatabaseHelper.setDatabasePasswordProvider(object : DatabasePasswordProvider {
            override fun getPassword(context: Context) = "test-password"
        })
        DatabaseHelper.setTimestampsProvider(object : TimestampsProvider {
            // No last sync time and a server offset of 0.
            override fun getLastSyncTimestamp(context: Context?): Long? = null
            override fun getServerOffset(context: Context?): Long? = 0L
        })
        DatabaseHelper.setUpgradeHandler(noOp(UpgradeHandler::class.java) { _, _ -> null })
        val params = HashMap<String, String>()
        // Keeps sync parameters in a map that lasts for this test only; a name with no entry reads
        // as an empty JSON object.
        GetParamManager.init(object : GetParamManager.DataHandler {
            override fun hasMigratedJsonParams(serverSyncName: String) = true
            override fun getParamsJson(serverSyncName: String) = params[serverSyncName] ?: "{}"
            override fun putMigratedJsonParams(serverSyncName: String, migrated: Boolean) {}
            override fun putGetParamsJson(serverSyncName: String, json: String) { params[serverSyncName] = json }
        })
        // Clears the stored lastUpdatedAt and lastGuid values, so a sync starts without any value
        // left from an earlier test.
        GetParamManager.lastUpdatedAt().clear(context)
        GetParamManager.lastGuid().clear(context)
        // Answers by method name: the local user is kept in localUser, both kiosk checks are false
        // and both timestamps are 0, and every other method gets null.
        val handler = noOp(ServerSyncManager.DataHandler::class.java) { name, args ->
            when (name) {
                "getLocalUser" -> localUser
                "storeLocalUser" -> { localUser = args!![0] as GKUser?; null }
                "isKiosk", "isKioskNewUser" -> false
                "getEnrollmentCompletedTimestamp", "getServerOffset" -> 0L
                else -> null
            }
        }
        // Wires in the cookie string, the regular Retrofit client, a client that serializes nulls,
        // and the handler. Each is passed as a lambda, so it is created only when sync asks for
        // it.
        ServerSyncUtility.init({ cookies.getCookiesString(it) }, { retrofit() },
            { RetrofitUtil.createRetrofitWithSerializedNulls(it, urls, null, cookies) }, { handler })
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Backs the interface with a dynamic proxy that hands each call's method name and arguments to
     * answer. args is null for methods without parameters, and a null answer for a method with a
     * primitive return type makes the proxy throw NullPointerException.
     */
    private fun <T> noOp(type: Class<T>, answer: (String, Array<Any?>?) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args) })

    private fun retrofit() = RetrofitUtil.createRetrofit(context, urls, null, cookies)

    private fun signIn() {
        val login = JsonObject().apply { addProperty("email", "pat@example.org"); addProperty("password", "secret1!") }
        // Creates the account with a client that keeps no cookies. Its response is not checked, so
        // an account that already exists does not stop the test.
        RetrofitUtil.createRetrofitWithoutCookieJar(context, urls, null, cookies).create(Account::class.java)
            .create(JsonObject().apply { add("user", login) }).execute()
        // The sign-in goes through the cookie-aware client, so its response cookies reach the jar
        // through putCookies; the test fails unless the server answers 200.
        val response = retrofit().create(Account::class.java).signIn(JsonObject().apply { add("userLogin", login) }).execute()
        assertEquals(200, response.code())
    }

    private fun syncReadings() = awaitSync { ServerSyncUtility.syncReadings(context, it) }

    private fun awaitSync(start: (ServerSyncSession.ServerSyncProgressListener) -> Unit) {
        val done = java.util.concurrent.atomic.AtomicBoolean()
        val listener = object : ServerSyncSession.ServerSyncProgressListener {
            override fun onStart(clazz: Class<*>) {}
            // Any reported error fails the test with an AssertionError that carries the cause.
            override fun onError(error: Throwable) { throw AssertionError(error) }
            override fun onUpdate(percentage: Int, totalOfUpdates: Int) {}
            override fun onComplete() { done.set(true) }
        }
        start(listener)
        // Waits at most 20 seconds, idling the main looper every 20 ms so that callbacks posted
        // there can run and reach onComplete.
        val end = System.currentTimeMillis() + 20_000
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("sync finished", done.get())
    }

    @Test
    fun signInStoresTheSessionCookie() {
        signIn()
        assertTrue(cookies.getCookiesString(context).startsWith(StandInServer.SESSION_COOKIE + "="))
    }

    @Test
    fun readingsGoUpAndComeBackIntoAFreshDatabase() {
        signIn()
        val helper = DatabaseHelper.getHelper(context)
        // The second reading is built with two extra arguments, 1 and 0, so the round trip also
        // covers a reading made through that constructor.
        val readings = listOf(GKReading(Date(1_765_000_000_000L), 9_000), GKReading(Date(1_765_100_000_000L), 21_000, 1, 0))
        readings.forEach { helper.createOrUpdate(context, it) }
        // Uploads both readings. The steps below then drop the local database and the stored sync
        // positions, so the second sync must download everything.
        syncReadings()

        (helper as DatabaseHelper).close()
        context.deleteDatabase("garvelin_secure.db")
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        GetParamManager.lastUpdatedAt().clear(context)
        GetParamManager.lastGuid().clear(context)
        // With the database file deleted and the singleton cleared, this sync fills a newly
        // created database from the server.
        syncReadings()

        // Matched by guid, so the download order does not matter; getValue fails the test when a
        // guid is missing.
        val stored = DatabaseHelper.getHelper(context).readingDao.queryForAll().associateBy { it.guid }
        readings.forEach {
            assertEquals(it.bg, stored.getValue(it.guid).bg)
            assertEquals(it.timestampGMT, stored.getValue(it.guid).timestampGMT)
        }
        // Also catches extra or duplicated rows.
        assertEquals(readings.size, stored.size)
    }

    /**
     * Closes and deletes the local database, clears the helper singleton, and clears the two
     * stored sync positions, so the next sync downloads into an empty database.
     */
    private fun forgetLocalData() {
        (DatabaseHelper.getHelper(context) as DatabaseHelper).close()
        context.deleteDatabase("garvelin_secure.db")
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        GetParamManager.lastUpdatedAt().clear(context)
        GetParamManager.lastGuid().clear(context)
    }

    @Test
    fun aFoodKeepsItsServingsThroughTheServer() {
        signIn()
        val food = GKFood().apply { timestampGMT = Date(1_765_000_000_000L); name = "Oats"; carbs = 27f; numberOfServings = 2 }
        DatabaseHelper.getHelper(context).createOrUpdate(context, food)
        // Syncs only food; the same call uploads now and downloads again after forgetLocalData.
        awaitSync { ServerSyncUtility.sync(context, listOf(GKFood::class.java), it, true) }
        forgetLocalData()
        awaitSync { ServerSyncUtility.sync(context, listOf(GKFood::class.java), it, true) }

        assertEquals(2, DatabaseHelper.getHelper(context).foodDao.queryForId(food.guid).numberOfServings)
    }

    @Test
    fun aHighKetoneWithoutValueComesBackFromTheServer() {
        signIn()
        val ketone = GKKetone().apply { timestampGMT = Date(1_765_000_000_000L); valueMmoll = null; isHigh = true }
        DatabaseHelper.getHelper(context).createOrUpdate(context, ketone)
        // The test relies on syncReadings carrying ketones as well as readings.
        syncReadings()
        forgetLocalData()
        syncReadings()

        val stored = DatabaseHelper.getHelper(context).ketoneDao.queryForId(ketone.guid)
        // A null value must come back null, not as 0, and the high flag must still be set.
        assertEquals(null, stored.valueMmoll)
        assertTrue(stored.isHigh)
    }

    @Test
    fun serverStatisticsMatchTheLocalComputation() {
        signIn()
        // Stored before the stats are computed, giving a user with default preferences.
        AppPreferences.setGKUser(context, GKUser().apply { preferences = GKPreferences() })
        // Two days back, inside the 90-day rows queried below.
        val day = System.currentTimeMillis() - 2 * DateUtil.MILLISECONDS_PER_DAY
        // Very low, in range before and after a meal, very high: the same bands on either side.
        val readings = listOf(GKReading(Date(day), 4_000), GKReading(Date(day + DateUtil.MILLISECONDS_PER_HOUR), 10_000, 1, 0),
            GKReading(Date(day + 2 * DateUtil.MILLISECONDS_PER_HOUR), 11_000, 2, 0), GKReading(Date(day + 3 * DateUtil.MILLISECONDS_PER_HOUR), 30_000))
        val helper = DatabaseHelper.getHelper(context)
        readings.forEach { helper.createOrUpdate(context, it) }
        syncReadings()
        // A sync with no types listed; afterwards the overall stats rows are read from the local
        // database.
        awaitSync { ServerSyncUtility.sync(context, emptyList(), it) }

        // Only the blood-glucose rows for the 90-day period are passed to the server-side
        // computer.
        val overall = helper.statsOverallDao.queryForAll().filter { it.type == "bg" && it.dayCount == 90 }
        val server = ServerStatsComputer().getFullStats(context, overall, emptyList()) as ReadingStatsComputer.ReadingStats
        val local = ReadingStatsComputer().getFullStats(context, readings, emptyList())
        assertEquals(local.count, server.count)
        // Averages must match exactly, with a tolerance of 0.
        assertEquals(local.average, server.average, 0.0)
        assertEquals(local.beforeMealAverage, server.beforeMealAverage, 0.0)
        assertEquals(local.afterMealAverage, server.afterMealAverage, 0.0)
        assertEquals(local.min, server.min)
        assertEquals(local.max, server.max)
        assertEquals(local.inRange, server.inRange)
        // Compared as sums, so the split between high and very high may differ; only the total
        // above range, and below it on the next line, must match.
        assertEquals(local.veryHigh + local.high, server.veryHigh + server.high)
        assertEquals(local.veryLow + local.low, server.veryLow + server.low)
    }

    @Test
    fun uploadWithoutSessionIsAnAuthorizationError() {
        // No signIn here, so the request carries no session cookie; the listener is null.
        val task = ServerSyncTask(retrofit(), context, null, GKReading::class.java, GKReading.GKReadingGson::class.java,
            object : ServerSyncConfig() {})
        try {
            // post is a suspend function, so runBlocking runs it on the test thread. Only an
            // AuthorizationException is caught, so any other error fails the test.
            runBlocking { task.post(listOf(GKReading(Date(), 12_000))) }
            fail("421 must fail the upload")
        } catch (expected: AuthorizationException) {
        }
    }

    @Test
    fun twoManagersFinishingTogetherStartOnlyOneNextBatch() {
        val started = AtomicInteger()
        // Fifteen managers whose sync only counts its start, so started shows how many managers
        // the session has launched.
        val managers = (1..15).map {
            object : V2SyncManager<GKFood> {
                override suspend fun sync(session: ServerSyncSession, listener: ServerSyncListener?) { started.incrementAndGet() }
                override val complexProcessComponents = emptyList<ComplexProcessComponent>()
                override fun willUpload() = false
                override val objectType = GKFood::class.java
            }
        }
        // Null while the first three finish, so their onUpdate calls do not wait; it is set only
        // before the last two finish.
        var gate: CyclicBarrier? = null
        val listener = object : ServerSyncSession.ServerSyncProgressListener {
            override fun onStart(clazz: Class<*>) {}
            override fun onError(error: Throwable) {}
            // The two last managers of the batch have both counted themselves finished before either goes on.
            override fun onUpdate(percentage: Int, totalOfUpdates: Int) { gate?.await(5, TimeUnit.SECONDS) }
            override fun onComplete() {}
        }
        val handler = noOp(ServerSyncManager.DataHandler::class.java) { name, _ -> if (name == "getLocalUser") GKUser() else null }
        val session = ServerSyncSession(context, managers, CoroutineScope(SupervisorJob()), { retrofit() }, { handler }, listener)
        session.sync()
        val end = System.currentTimeMillis() + 5_000
        // Waits up to 5 seconds for the first 5 starts.
        while (started.get() < 5 && System.currentTimeMillis() < end) Thread.sleep(10)
        managers.take(3).forEach { runBlocking { session.syncFinished(it, GKFood::class.java) } }
        gate = CyclicBarrier(2)
        // The last two of the first five finish on two threads at once. The barrier keeps both
        // waiting in onUpdate until both have reported.
        managers.subList(3, 5).map { thread { runBlocking { session.syncFinished(it, GKFood::class.java) } } }.forEach { it.join() }

        // The first 5 starts plus exactly one next batch of 5 give 10; if both threads started a
        // batch, the count would be 15.
        assertEquals(10, started.get())
        session.cancel()
    }

    @Test
    fun aSyncEventRecordedDuringAnUploadIsKeptForTheNextOne() {
        signIn()
        val helper = DatabaseHelper.getHelper(context) as DatabaseHelper
        // Each call stores a new sync event with the same fields and returns it.
        fun event() = GKSyncEvent().apply { source = "meter-1"; sourceType = "meter"; deviceInformation = "{}" }
            .also { helper.createOrUpdate(context, it) }
        val sent = event()
        val later = event()
        // Methods whose names start with "is" answer false; all others answer null.
        val handler = noOp(ServerSyncManager.DataHandler::class.java) { name, _ -> if (name.startsWith("is")) false else null }
        @Suppress("UNCHECKED_CAST")
        val manager = ServerSyncManagerFactory.getManager(GKSyncEvent::class.java, retrofit(), context, helper,
            object : ServerSyncConfig() {}, handler) as ServerSyncManager<GKSyncEvent, *>
        runBlocking {
            // Puts runBlocking's scope into the manager's private coroutineScope. Any coroutine
            // the manager launches then finishes before runBlocking returns, so the check below
            // runs after it.
            ServerSyncManager::class.java.getDeclaredField("coroutineScope").apply { isAccessible = true }.set(manager, this)
            manager.uploadOnePage(listOf(sent), 0)
        }
        // After uploading only the first event, the table holds just the later one: the sent event
        // is gone and the later one is kept.
        assertEquals(listOf(later.guid), helper.syncEventDao.queryForAll().map { it.guid })
    }
}
