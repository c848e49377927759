package com.garvelin.logbook.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import app.preferences.AppPreferences
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.activity.ftue.LoginActivity
import com.garvelin.logbook.activity.ftue.RootRiskConsentActivity
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.server.StandInServer
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.util.GKConfig
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.network.BranchRemoteInterface
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The host's part that the start command and the tests share: the server stand-in and a user signed in as on a device. */
object Host {

    /** Starts the server stand-in and points the app's URL settings at it. */
    fun startServer(): StandInServer {
        val server = StandInServer.start()
        AppPreferences.setApiBaseUrl(RuntimeEnvironment.getApplication(), server.url())
        GKConfig.WEB_API_BASE_URL = server.url()
        GKConfig.GLOBAL_API_BASE_URL = server.url()
        GKConfig.DEFAULT_US_API_BASE_URL = server.url()
        GKConfig.FOODS_BASE_URL = server.url()
        GKConfig.FENSALOR_ANALYZER_URL = server.url()
        // Branch's link service is the stand-in's too; the SDK takes only an https API URL, so its network layer is pointed there.
        Branch.getInstance().branchRemoteInterface = StandInBranchNetwork(server.url())
        return server
    }

    /** Branch's requests (https://api2.branch.io/v1/open...) sent to the same path on the stand-in. */
    private class StandInBranchNetwork(private val base: String) : BranchRemoteInterface() {
        override fun doRestfulGet(url: String) = request(url, null)
        override fun doRestfulPost(url: String, payload: JSONObject) = request(url, payload)

        private fun request(url: String, payload: JSONObject?): BranchResponse = try {
            val c = URL(base + URL(url).file).openConnection() as HttpURLConnection
            if (payload != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(payload.toString().toByteArray()) }
            }
            BranchResponse((if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText(), c.responseCode)
        } catch (e: IOException) {
            throw BranchRemoteException(BranchError.ERR_BRANCH_NO_CONNECTIVITY)
        }
    }

    /** A request to the stand-in as another device of the user sends it: a JSON body, the session's cookie. */
    fun request(server: StandInServer, method: String, path: String, body: String?, cookie: String?) =
        (URL(server.url() + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            cookie?.let { setRequestProperty("Cookie", it.substringBefore(';')) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toByteArray()) }
            }
            responseCode
        }

    /** Makes an account on the stand-in with what the app's sign-up sends. */
    fun createAccount(server: StandInServer, email: String, password: String) {
        val c = request(server, "POST", "/api/v2/users", """{"user":{"email":"$email","password":"$password","firstName":"Pat","lastName":"Doe",""" +
            """"newsLetter":false,"receiveSms":false,"countryOfResidence":"usa","dateOfBirth":"1980-05-01T00:00:00.000Z"}}""", null)
        check(c.responseCode == 200 || c.responseCode == 422) { "the stand-in refused the account: ${c.responseCode}" }
    }

    /**
     * Makes an account on the stand-in with what the app's sign-up sends, then signs in through the
     * welcome and login screens as a user does. Returns the intent of the screen the login opened.
     */
    fun signIn(server: StandInServer, email: String, password: String): Intent {
        createAccount(server, email, password)

        // The task's screens, moved as the platform moves them: the one left is paused, then stopped once the next one
        // shows; a finished one is destroyed, and every one when the next opens as a new task.
        val task = ArrayList<ActivityController<out Activity>>()
        fun <T : Activity> leaveFor(next: Intent, type: Class<T>?): T? {
            val left = task.lastOrNull()?.pause()
            val shown = type?.let { Robolectric.buildActivity(it, next).setup() }
            left?.stop()
            val clear = next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0
            for (screen in task.filter { clear || it.get().isFinishing }) {
                if (!screen.get().isFinishing) screen.get().finish()
                screen.destroy()
                task -= screen
            }
            return shown?.also { task += it }?.get()
        }

        val welcome = leaveFor(Intent(RuntimeEnvironment.getApplication(), FtueActivity::class.java), FtueActivity::class.java)!!
        welcome.findViewById<View>(R.id.logInButton).performClick()
        var loginIntent = nextStarted()
        // The host looks rooted to the root check: the user accepts the risk first.
        if (loginIntent.component!!.className == RootRiskConsentActivity::class.java.name) {
            val consent = leaveFor(loginIntent, RootRiskConsentActivity::class.java)!!
            consent.findViewById<View>(R.id.termsCheckbox).performClick()
            consent.findViewById<View>(R.id.continueButton).performClick()
            loginIntent = nextStarted()
        }
        val login = leaveFor(loginIntent, LoginActivity::class.java)!!
        login.findViewById<FtueEditTextWithTitle>(R.id.emailEditText).setText(email)
        login.findViewById<FtueEditTextWithTitle>(R.id.passwordEditText).setText(password)
        login.findViewById<View>(R.id.logInButton).performClick()
        // A screen another one opened meanwhile is passed over: the login opens the main screen, as a new task.
        while (true) nextStarted().let { if (it.component!!.className.endsWith(".MainActivity")) return it.also { main -> leaveFor<Activity>(main, null) } }
    }

    /** The next screen the app starts, past the platform's permission requests (no component) left queued. */
    fun nextScreen(): Intent = generateSequence { nextStarted() }.first { it.component != null }

    /** Waits, as a user does, until the main screen has the server's app config, which the account screen reads. */
    fun awaitAppConfig() {
        repeat(400) {
            if (AppPreferences.getAppConfig(RuntimeEnvironment.getApplication()) != null) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        error("the main screen got no app config")
    }

    /**
     * Runs [action] (a screen opened, a tab tapped, the app brought back) and lets the app run until the server syncs
     * it starts have ended, as a user waits for them before changing anything: a user sync stores back the copy of the
     * user it read, so a change made meanwhile is undone. Returns the action's result once no sync, server request or
     * app thread has run for 3 s of the app's clock (LogbookBaseActivity.serverSync starts its sync 2.5 s after it is asked).
     */
    fun <T> synced(action: () -> T): T {
        val result = action()
        var quiet = 0
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            quiet = if (!ServerSyncSession.isSessionActive && !appThreadsRunning()) quiet + 1 else 0
            if (quiet > 30) return result
            Thread.sleep(20)
        }
        error("the app's server syncs did not end: " + appThreads().map { (t, f) -> t.name + " " + f.take(15).joinToString(" < ") })
    }

    /** Whether another thread runs the app's code or a server request. */
    fun appThreadsRunning() = appThreads().isNotEmpty()

    private fun appThreads() = Thread.getAllStackTraces().filter { (t, frames) -> t != Thread.currentThread() &&
        (t.name.startsWith("OkHttp http") || frames.any { it.className.startsWith("com.garvelin") || it.className.startsWith("com.fensalor") }) }

    /** The next activity the app starts, waiting for the server round trips on their threads. */
    fun nextStarted(): Intent {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shadow.nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        error("no activity was started")
    }
}
