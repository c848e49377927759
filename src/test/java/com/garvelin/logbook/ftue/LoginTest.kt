package com.garvelin.logbook.ftue

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import app.preferences.AppPreferences
import com.garvelin.data.models.DeviceInformation
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.activity.ftue.LoginActivity
import com.garvelin.logbook.activity.ftue.RootRiskConsentActivity
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.server.StandInServer
import com.garvelin.util.GKConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import sun.misc.Unsafe

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start()
        // Every device has an ANDROID_ID, the device id the app sends; Robolectric leaves it unset.
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        DeviceInformation.invalidateCache()
        // On a device Firebase's init provider sets up the default app from the build's Google services values.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setApiKey("test").setProjectId("test").build())
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // On Android Retrofit answers on the main thread; on Robolectric's JVM it answers on OkHttp's.
        setRetrofitCallbackExecutor(Executor { Handler(Looper.getMainLooper()).post(it) })
        GKConfig.GLOBAL_API_BASE_URL = server.url()
        GKConfig.DEFAULT_US_API_BASE_URL = server.url()
        GKConfig.WEB_API_BASE_URL = server.url()
    }

    @After
    fun stopServer() {
        setRetrofitCallbackExecutor(javaCallbackExecutor)
        server.stop()
    }

    private val executorField = Class.forName("retrofit2.Platform").getDeclaredField("callbackExecutor")
    private val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    private val javaCallbackExecutor = unsafe.getObject(unsafe.staticFieldBase(executorField), unsafe.staticFieldOffset(executorField))
    private fun setRetrofitCallbackExecutor(executor: Any?) =
        unsafe.putObject(unsafe.staticFieldBase(executorField), unsafe.staticFieldOffset(executorField), executor)

    @Test
    fun loggingInOnTheLoginScreenReachesTheMainScreenWithTheUserStored() {
        createAccount("pat@example.com", "Secret123!")
        val app = RuntimeEnvironment.getApplication()

        val welcome = Robolectric.buildActivity(FtueActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.logInButton).performClick()
        var loginIntent = nextStarted()
        // The host machine looks rooted to the root check: the user accepts the risk first.
        if (loginIntent.component!!.className == RootRiskConsentActivity::class.java.name) {
            val consent = Robolectric.buildActivity(RootRiskConsentActivity::class.java, loginIntent).setup().get()
            consent.findViewById<View>(R.id.termsCheckbox).performClick()
            consent.findViewById<View>(R.id.continueButton).performClick()
            assertTrue(AppPreferences.isUserAcceptedRootRisk(app))
            loginIntent = nextStarted()
        }
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        login.findViewById<FtueEditTextWithTitle>(R.id.emailEditText).setText("pat@example.com")
        login.findViewById<FtueEditTextWithTitle>(R.id.passwordEditText).setText("Secret123!")
        login.findViewById<View>(R.id.logInButton).performClick()

        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("pat@example.com", AppPreferences.getGKUser(app)?.email)
    }

    private fun createAccount(email: String, password: String) {
        val c = URL(server.url() + "/api/v2/users").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"user":{"email":"$email","password":"$password"}}""".toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    /** The next activity the app starts, waiting for the server round trips on their threads. */
    private fun nextStarted(): Intent {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadow.nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        error("no activity was started")
    }
}
