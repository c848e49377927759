/*
 * Sets up and tears down the titration programme for Robolectric tests and stores the data those
 * tests start from. join must run first: it fills in device and user settings, starts Koin if
 * needed, resets the database helper's cached instance, and registers the programme's helper,
 * parser, config and manager. storePlan then writes the plan, its prescription, reminders and
 * cards, and asks the manager to update. The other store methods and signInTo add readings, a
 * meter sync and a signed-in account, while waitFor idles the main looper for replies. leave
 * undoes Koin, the registrations and the Retrofit executor change.
 */
package com.garvelin.mids

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.DatabasePasswordProvider
import com.garvelin.data.database.TimestampsProvider
import com.garvelin.data.database.UpgradeHandler
import com.garvelin.data.gkmodels.GKAdherenceCard
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReminder
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.localpersistence.DefaultCookieProvider
import com.garvelin.localpersistence.DefaultUrlProvider
import com.garvelin.mids.core.MidsConfig
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.database.MidsDatabaseHelper
import com.garvelin.mids.gkmodel.GKPatientAdjustment
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.mids.servertask.MidsModelParser
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.server.StandInServer
import com.garvelin.serversync.ModelUtil
import com.garvelin.serversync.ServerSyncManager
import com.garvelin.util.DateUtil
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import java.lang.reflect.Proxy
import java.util.Date
import java.util.concurrent.Executor
import sun.misc.Unsafe

/**
 * Joins the titration programme the way MyApplication does (MidsDatabaseHelper registered with
 * DatabaseHelper, MidsModelParser with ModelUtil, MidsConfig, MidsManager.init) and stores a started
 * plan: 20 units of Lantus, a 3-day period needing 3 fasting readings, hypo threshold 70 mg/dL,
 * target 80-130 mg/dL, +2 units above 130 mg/dL, its prescription 3 days ago, and the FBG (07:00)
 * and injection (09:00) reminders with their programme cards.
 */
class MidsProgram(val context: Context) {
    /**
     * One instance each of the helper and the parser is kept, so leave unregisters exactly the
     * objects join registered.
     */
    private val databaseHelper = MidsDatabaseHelper()
    private val modelParser = MidsModelParser()
    /**
     * now is fixed when the program is built; the plan start, the readings' days and the meter
     * sync all derive from it, so they agree with each other and with tests that read program.now.
     */
    val now = Date()
    /**
     * Only storePlan assigns this, so reading it earlier throws.
     */
    lateinit var plan: GKTreatmentPlan

    fun join(): MidsProgram {
        // Fills in a package version name and an ANDROID_ID in Robolectric's package and settings
        // state.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "4.4-209-abc123"
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        // The user's meter units are mg/dL, and a test that wants mmol/L must change the
        // preferences after join.
        AppPreferences.setGKUser(context, GKUser().apply { preferences = GKPreferences().apply { meterUnits = BloodGlucoseUnits.MGDL.value } })
        // Koin starts only if none is running, but leave stops it in either case.
        if (GlobalContext.getOrNull() == null) startKoin { androidContext(context) }
        // Clears DatabaseHelper's static instance field, so getHelper cannot hand back a helper
        // cached before the providers below are set.
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Every later database open uses this fixed password.
        DatabaseHelper.setDatabasePasswordProvider(object : DatabasePasswordProvider {
            override fun getPassword(context: Context) = "test-password"
        })
        // The timestamp provider gives no last-sync time and a server offset of 0.
        DatabaseHelper.setTimestampsProvider(object : TimestampsProvider {
            override fun getLastSyncTimestamp(context: Context?): Long? = null
            override fun getServerOffset(context: Context?): Long? = 0L
        })
        // Upgrade calls go to a proxy whose methods all return defaults.
        DatabaseHelper.setUpgradeHandler(proxy(UpgradeHandler::class.java))
        // These registrations come before MidsManager.init and storePlan, which both depend on the
        // programme's database and model components.
        DatabaseHelper.registerComponent(databaseHelper)
        ModelUtil.registerComponent(modelParser)
        // The main-activity provider always returns null.
        MidsConfig.Builder()
            .setMainActivityProvider { null }
            .configure()
        // The manager is initialised with a data-handler proxy that returns only defaults.
        MidsManager.init(context, proxy(ServerSyncManager.DataHandler::class.java))
        // Retrofit callbacks are posted to the main looper, so they run when waitFor or a test
        // idles that looper.
        setRetrofitCallbackExecutor(Executor { Handler(Looper.getMainLooper()).post(it) })
        // Returning this lets a test chain join().storePlan().
        return this
    }

    fun leave() {
        // Puts back the executor that was read when this object was constructed.
        setRetrofitCallbackExecutor(javaCallbackExecutor)
        stopKoin()
        // Unregisters the same instances that join registered.
        DatabaseHelper.unregisterComponent(databaseHelper)
        ModelUtil.unregisterComponent(modelParser)
    }

    fun storePlan(): MidsProgram {
        val helper = DatabaseHelper.getHelper(context)
        // The plan starts three days before now, matching its 3-day titration period.
        val start = DateUtil.addDays(now, -3)
        plan = GKTreatmentPlan().apply {
            guid = "plan-1"
            insulinType = GKTreatmentPlan.InsulinType.LANTUS
            insulinStrength = GKTreatmentPlan.InsulinStrength.U100
            status = GKTreatmentPlan.Status.STARTED
            timestampUtc = start
            startingDose = 20
            currentDose = 20
            titrationPeriod = 3
            requiredReadings = 3
            clinicianName = "Dr. Ames"
            // Glucose values are stored as mg/dL × 100, the same scale storeFastingReadings
            // writes, so 8000 and 13000 are 80 and 130.
            targetRangeMin = 8000
            targetRangeMax = 13000
            safetyInstructions = GKTreatmentPlan.SafetyInstructions().apply {
                hypoReadingType = GKTreatmentPlan.ReadingType.FASTING
                hypoNumberOfReadings = 1
                // 7000 is 70 mg/dL, and the hyper threshold of 30000 below is 300 mg/dL.
                hypoThreshold = 7000
                hyperReadingType = GKTreatmentPlan.ReadingType.FASTING
                hyperNumberOfReadings = 3
                hyperThreshold = 30000
                maximumSingleDose = 80
            }
            // A single adjustment adds 2 units when readings are above 13000; from 20 units this
            // gives the 22 that the dose-checkup test expects.
            glucoseAdjustments = arrayOf(GKTreatmentPlan.GlucoseAdjustment().apply {
                glucoseComparison = GKTreatmentPlan.GlucoseComparison.ABOVE
                glucoseMinimum = 13000
                insulinCorrection = GKTreatmentPlan.InsulinCorrection.INCREASE
                insulinCorrectionUnits = 2
            })
        }
        helper.createOrUpdate(context, plan)
        // The prescription of 20 units is recorded at the plan's start time.
        MidsManager.getPatientAdjustmentDao(helper).create(GKPatientAdjustment().apply {
            patientAction = GKPatientAdjustment.PatientAction.PRESCRIBED
            timestampUtc = start
            timestamp = start
            selectedDose = 20
            resetTitrationPeriod = true
        })
        // The fasting-BG card hangs on a 420-minute reminder, and the injection card on a
        // 540-minute one.
        card(GKAdherenceCard.AdherenceCardType.MIDS_CHECK_FASTING_BG, reminder("fbg-reminder", 7 * 60))
        card(GKAdherenceCard.AdherenceCardType.MIDS_INJECT_LAI, reminder("lai-reminder", 9 * 60))
        // This update runs last, after the plan, the adjustment, the reminders and the cards are
        // all written.
        MidsManager.sharedInstance().update()
        return this
    }

    /**
     * Creates an enabled reminder and returns its guid, so card can link a card to it.
     */
    private fun reminder(guid: String, minutes: Int): String {
        DatabaseHelper.getHelper(context).reminderDao.create(GKReminder().apply {
            this.guid = guid
            minutesFromMidnight = minutes
            daysOfWeek = 127
            enabled = true
        })
        return guid
    }

    private fun card(type: GKAdherenceCard.AdherenceCardType, reminderGuid: String) {
        DatabaseHelper.getHelper(context).adherenceCardDao.create(GKAdherenceCard().apply {
            // A card's guid derives from its reminder, for example "card-fbg-reminder"; both alarm
            // strings start empty.
            guid = "card-$reminderGuid"
            this.type = type
            this.reminderGuid = reminderGuid
            originalAlarm = ""
            scheduledAlarm = ""
        })
    }

    /** One fasting reading (mg/dL) on each of the last days, newest first, shortly after GMT midnight. */
    fun storeFastingReadings(vararg mgdl: Int) {
        // Day 0 is the GMT midnight of now.
        val today = DateUtil.getMidnightGmt(now)
        // The argument's index counts days back; for example, (150, 160, 170) stores 15000 at
        // 00:01 GMT today, 16000 one day earlier and 17000 two days earlier.
        mgdl.forEachIndexed { daysAgo, value ->
            DatabaseHelper.getHelper(context).createOrUpdate(context,
                GKReading(Date(DateUtil.addDays(today, -daysAgo).time + 60_000), value * 100))
        }
    }

    fun storeMeterSyncedToday() {
        // The meter's last sync is now, which is also the plan clock's today.
        DatabaseHelper.getHelper(context).createOrUpdate(context, GKMeter().apply { lastSyncTimestamp = now })
    }

    /** Points the app at the stand-in, with network, and signs a new account in (its cookie kept by the app). */
    fun signInTo(server: StandInServer) {
        AppPreferences.setApiBaseUrl(context, server.url())
        // Gives the active network the internet capability in the shadow ConnectivityManager.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The same credentials are wrapped as "user" to create the account and as "userLogin" to
        // sign in.
        val login = JsonObject().apply { addProperty("email", "pat@example.org"); addProperty("password", "secret1!") }
        val retrofit = RetrofitUtil.createRetrofit(context, DefaultUrlProvider, null, DefaultCookieProvider)
        // The creation response is not checked; only the sign-in below must return 200.
        retrofit.create(Account::class.java).create(JsonObject().apply { add("user", login) }).execute()
        assertEquals(200, retrofit.create(Account::class.java).signIn(JsonObject().apply { add("userLogin", login) }).execute().code())
    }

    /**
     * The paths are relative, so they resolve against the base URL that DefaultUrlProvider
     * supplies.
     */
    interface Account {
        @POST("users")
        fun create(@Body body: JsonObject): Call<JsonElement>

        @POST("users/sign_in")
        fun signIn(@Body body: JsonObject): Call<JsonElement>
    }

    /** Runs the main looper until [done] holds (answers from the stand-in arrive on it). */
    fun waitFor(done: () -> Boolean) {
        // The wait lasts at most 20,000 ms, polling every 20 ms; on timeout it returns without
        // failing, so callers assert afterwards.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * On Android Retrofit answers on the main thread; under Robolectric's JVM it can't tell it is on
     * Android and answers on OkHttp's threads, so the host hands it the main-thread executor it would
     * pick there (and gives the JVM one back afterwards).
     */
    private val callbackExecutorField = Class.forName("retrofit2.Platform").getDeclaredField("callbackExecutor")
    /**
     * Unsafe is obtained from its private static theUnsafe field.
     */
    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    /**
     * Captures Platform's static callbackExecutor at construction, before join replaces it, so
     * that leave can restore it.
     */
    private val javaCallbackExecutor = unsafe.getObject(unsafe.staticFieldBase(callbackExecutorField), unsafe.staticFieldOffset(callbackExecutorField))

    /**
     * Writes the static field through its base and offset; join and leave both go through this
     * method.
     */
    private fun setRetrofitCallbackExecutor(executor: Any?) =
        unsafe.putObject(unsafe.staticFieldBase(callbackExecutorField), unsafe.staticFieldOffset(callbackExecutorField), executor)

    /**
     * Builds an implementation of any interface in which each call does nothing and returns a
     * default value.
     */
    private fun <T> proxy(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            when (method.returnType) {
                // Boolean methods return false, long methods return 0L, and every other return
                // type gets null.
                java.lang.Boolean.TYPE -> false
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        })
}
