/*
 * Runs the app's server tasks against StandInServer, which is started before each test and stopped
 * after it, with the app's API base URL pointed at it. setUp creates the account by posting
 * straight to the server's users endpoint with OkHttp, so tests start with a registered user who
 * is not signed in. Results come back through an ApiListener: Outcome records the answer, and
 * await pumps the main looper until it arrives, because the host application posts Retrofit
 * callbacks there.
 */
package com.garvelin.library.servertasks

import android.os.Looper
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKReminder
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.food.FoodSearchResult
import com.garvelin.library.servertasks.proconnect.GKProConnectTask
import com.garvelin.library.servertasks.proconnect.ProConnectResponse
import com.garvelin.library.servertasks.reminders.GKGetRemindersTask
import com.garvelin.library.servertasks.reminders.GKPostReminderTask
import com.garvelin.library.servertasks.user.GKLoginTask
import com.garvelin.library.servertasks.v3.GetDataPresenceTask
import com.garvelin.library.utilities.createFoodServerRetrofit
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.server.StandInServer
import com.garvelin.util.GKConfig
import java.util.Date
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The login, reminders and pro_connect tasks against the server stand-in, through the app's own Retrofit setup. */
@RunWith(RobolectricTestRunner::class)
class ServerTasksTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    /**
     * Either callback sets done, so await stops on success and failure alike; whichever of result
     * and error did not happen stays null.
     */
    private class Outcome<T> : ApiListener<T>() {
        var done = false
        var result: T? = null
        var error: Throwable? = null
        override fun onSuccess(result: T) { this.result = result; done = true }
        override fun onError(throwable: Throwable?) { error = throwable; done = true }
    }

    /**
     * Alternates running the main looper's queue with a 10 ms sleep, since the answer is posted to
     * that looper from the network call, and fails the assertion after 10 seconds without one.
     */
    private fun <T> await(outcome: Outcome<T>): Outcome<T> {
        val end = System.currentTimeMillis() + 10_000
        while (!outcome.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("no answer from the task", outcome.done)
        return outcome
    }

    @Before
    fun setUp() {
        server = StandInServer.start()
        // An installed app has a version name; DeviceInformation sends it with the login.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "4.4-209-abc123"
        // Points the app's API base URL at the server before any task runs.
        AppPreferences.setApiBaseUrl(context, server.url())
        val account = """{"user":{"email":"ann@example.com","password":"secret1"}}"""
        // The account is created directly over HTTP and the response is closed, so the test starts
        // with the user existing but not signed in.
        OkHttpClient().newCall(Request.Builder().url(server.url() + "/api/v2/users")
            .post(account.toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The email is given in mixed case, though the account was created in lower case; the right
     * password must still sign in.
     */
    private fun login(password: String) = await(Outcome<String>().also { GKLoginTask(context, "Ann@Example.com", password, it).execute() })

    @Test
    fun wrongPasswordIsRefusedAndTheRightOneSignsIn() {
        // A wrong password comes back as an error carrying the server's refusal text, not as a
        // result.
        assertEquals("Invalid email or password.", login("wrong").error?.message)
        assertEquals("success", login("secret1").result)
    }

    @Test
    fun aPostedReminderComesBackFromTheServer() {
        // Signs in before the reminder tasks that follow.
        login("secret1")
        // 8 * 60 + 30 is 510 minutes after midnight, half past eight; the daysOfWeek byte must
        // come back unchanged.
        val reminder = GKReminder().apply { minutesFromMidnight = 8 * 60 + 30; daysOfWeek = 0b0111110.toByte() }
        val posted = await(Outcome<String>().also { GKPostReminderTask(context, reminder, it).execute() })
        assertEquals(null, posted.error)

        val reminders = await(Outcome<Array<GKReminder>>().also { GKGetRemindersTask(context, it).execute() }).result
        assertNotNull(reminders)
        assertEquals(listOf(8 * 60 + 30), reminders!!.map { it.minutesFromMidnight })
        assertEquals(0b0111110.toByte(), reminders[0].daysOfWeek)
    }

    @Test
    fun aFoodSearchOfTwoWordsFindsTheFood() {
        // Stores an empty GKUser instead of signing in.
        AppPreferences.setGKUser(context, GKUser())
        // Food searches use GKConfig.FOODS_BASE_URL, not the API base URL, so it is pointed at the
        // server too; being a static value, it stays set after this test.
        GKConfig.FOODS_BASE_URL = server.url()
        val found = await(Outcome<FoodSearchResult>().also {
            // The Retrofit comes from the app's createFoodServerRetrofit, so the app's own
            // food-server setup is what gets exercised.
            FoodSearchTask(RetrofitUtil.createFoodServerRetrofit(context), context, "white bread").execute(it) })
        assertEquals(listOf("White bread"), found.result?.common?.map { it.foodName })
    }

    @Test
    fun aProConnectCodeJoinsOnceThenIsRefused() {
        login("secret1")
        val first = await(Outcome<ProConnectResponse>().also { GKProConnectTask(context, "c4c-usa").execute(it) })
        assertEquals(null, first.error)
        assertNotNull(first.result)

        // The same code sent a second time must come back as an error.
        val again = await(Outcome<ProConnectResponse>().also { GKProConnectTask(context, "c4c-usa").execute(it) })
        assertNotNull(again.error)
    }

    @Test
    fun aNewAccountsDataPresenceIsEmpty() {
        login("secret1")
        // GetDataPresenceTask returns its result directly, so runBlocking waits on it; the range
        // runs from the epoch to now.
        val presence = runBlocking { GetDataPresenceTask(context).execute(Date(0), Date()) }
        assertTrue(presence.overall.isEmpty)
    }
}
