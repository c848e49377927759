package com.garvelin.logbook.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.pluginapi.config.GlobalConfigProvider
import org.robolectric.annotation.GraphicsMode
import com.garvelin.cro.TestCroApplication
import java.io.File
import java.time.Duration

/**
 * The start command of the README, not a test (surefire runs it only when named: -Dtest=AppStart).
 * Robolectric boots the Application the manifest names; this starts the server stand-in, points the
 * app's URL settings at it, with -Dstart.user=email:password signs that user in through the welcome and
 * login screens (the account is made on the stand-in first), opens the launcher activity (the screen
 * the login opened, when signed in) or -Dstart.activity=<class> with -Dstart.extras=key=value,... (and
 * -Dstart.link=<unique code>: with that patient's activation link),
 * prints the texts on screen and saves a screenshot to target/start-screen.png. -Dstart.app=cro boots the
 * cro flavour instead of the main one.
 */
@RunWith(AppStart.Runner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    /** -Dstart.app=cro boots the cro flavour (com.garvelin.cro.CroApplication) with the same host part. */
    class Runner(type: Class<*>) : RobolectricTestRunner(type, defaultInjector().bind(GlobalConfigProvider::class.java,
        GlobalConfigProvider { Config.Builder().apply { if (System.getProperty("start.app") == "cro") setApplication(TestCroApplication::class.java) }.build() }).build())

    @Test
    fun start() {
        val server = Host.startServer()
        val app = RuntimeEnvironment.getApplication()
        // -Dstart.user=email:password: an account made on the stand-in, signed in through the app's login
        val user = System.getProperty("start.user").orEmpty()
        val signedIn = if (':' in user) Host.signIn(server, user.substringBefore(':'), user.substringAfter(':')) else null

        val name = System.getProperty("start.activity").orEmpty()
        val intent = if (name.isEmpty()) {
            signedIn ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: error("the manifest names no launcher activity")
        } else {
            Intent().setClassName(app, name)
        }
        // -Dstart.link=<unique code>: opened with the activation link of the patient set up for that code
        System.getProperty("start.link")?.let { intent.data = Uri.parse(server.activationLink(it)) }
        System.getProperty("start.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            intent.putExtra(it.substringBefore('='), it.substringAfter('='))
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        var activity = Robolectric.buildActivity(type, intent).setup().get()
        // the screen's server round trips answer on their own threads
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        // the activation link starts its flow: its first screen is shown
        if (System.getProperty("start.link") != null) Host.nextScreen().let {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
            repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        }

        val root = activity.window.decorView
        println("== ${activity.javaClass.name}")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath}")
        server.stop()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
