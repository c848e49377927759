package com.garvelin.garvelin

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.garvelin.data.models.DeviceInformation
import com.google.firebase.FirebaseApp
import io.branch.referral.Branch
import com.google.firebase.FirebaseOptions
import java.util.concurrent.Executor
import org.robolectric.shadows.ShadowNetworkCapabilities
import sun.misc.Unsafe
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.library.utilities.AppStateUtil
import com.garvelin.localpersistence.SharedPreferencesUtility
import com.garvelin.logbook.start.Host
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.serversync.GetParamManager
import com.garvelin.serversync.ModelUtil
import com.garvelin.serversync.ServerSyncSession
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The host's part: Robolectric boots a fresh application for every test (it picks this class over
 * GarvelinApplication by its name), while Koin's context is one per JVM. Each test's application
 * starts Koin in onCreate, so the context is closed again after each test. The preference store, the
 * database, the components onCreate registers with it and with the sync parser, and Branch's instance
 * are one per process too (static fields): they are dropped after each test, as a new process would.
 */
class TestGarvelinApplication : GarvelinApplication(), HostApplication {
    override fun onCreate() {
        hostCreate(GarvelinApplication::class.java.name)
        super.onCreate()
    }
}

/**
 * The host's part, shared by the test applications of both flavours (the cro flavour's is
 * com.garvelin.cro.TestCroApplication, which a test or the start names in @Config).
 */
interface HostApplication : TestLifecycleApplication {
    /** Before the Application's own onCreate; [flavour] is the Application class the manifest would name. */
    fun hostCreate(flavour: String): Unit = with(this as Application) {
        // The manifest's permissions, which the platform grants at install.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Robolectric names this class in the package's ApplicationInfo; the app reads the manifest's.
        applicationInfo.className = flavour
        deviceFacts()
    }

    override fun beforeTest(method: Method) {
        // The manifest's content providers, which the platform creates when the app starts.
        val app = this as Application
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) {
        // A process ends with its work, a test doesn't: a sync still running would commit preferences after
        // Robolectric has cleared their write queue, wait for that write forever and keep the app's static
        // locks (GetParamManager, CookieJar) from every later test. Its threads finish first.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && Host.appThreadsRunning()) Thread.sleep(20)
        stopKoin()
        static(SharedPreferencesUtility::class.java, "sSecureInstance").set(null, null)
        static(DatabaseHelper::class.java, "instance").set(null, null)
        (static(DatabaseHelper::class.java, "sComponentHelpers").get(null) as MutableSet<*>).clear()
        (static(ModelUtil::class.java, "componentParsers").get(null) as MutableSet<*>).clear()
        (static(ServerSyncSession::class.java, "activeSessions").get(null) as MutableCollection<*>).clear()
        // The sync cursors loaded from the preferences cleared above (the next account's sync starts from none, as after a logout).
        listOf(GetParamManager.lastUpdatedAt(), GetParamManager.lastGuid()).forEach { GetParamManager::class.java.getDeclaredField("mTable").apply { isAccessible = true }.set(it, null) }
        // Every screen resumed and never paused (a test leaves its screens open) stays registered for the sync-finished callbacks.
        (static(LogbookServerSyncUtility::class.java, "serverSyncCallbacks").get(null) as MutableList<*>).clear()
        // The app's count of resumed screens, which tells foreground from background, starts from none in a new process.
        static(AppStateUtil::class.java, "mActivityCounter").setInt(AppStateUtil.sharedInstance(), 0)
        static(AppStateUtil::class.java, "mBackgroundTimestamp").setLong(AppStateUtil.sharedInstance(), 0)
        // Branch keeps its instance, bound to this application, in static fields.
        Branch::class.java.getDeclaredMethod("shutDown").apply { isAccessible = true }.invoke(null)
        // Compose's main-thread dispatcher too: a test ending mid-animation leaves it waiting for a post and a frame that
        // Robolectric drops with the looper's queue, so no later screen's effects would run. A new one takes its place (the
        // old screens stay on the old, stopped one) and the snapshot manager starts again on it, its old observer dropped.
        val main = static(AndroidUiDispatcher::class.java, "Main\$delegate").get(null)
        val create = AndroidUiDispatcher::class.java.getDeclaredMethod("Main_delegate\$lambda\$0").apply { isAccessible = true }
        static(main.javaClass, "initializer").set(main, { create.invoke(null) })
        static(main.javaClass, "_value").set(main, static(Class.forName("kotlin.UNINITIALIZED_VALUE"), "INSTANCE").get(null))
        val manager = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
        listOf("started", "sent").forEach { (static(manager, it).get(null) as AtomicBoolean).set(false) }
        val snapshots = Class.forName("androidx.compose.runtime.snapshots.SnapshotKt")
        synchronized(static(snapshots, "lock").get(null)) {
            static(snapshots, "globalWriteObservers").let { o -> o.set(null, (o.get(null) as List<*>).filterNot { it!!.javaClass.name.startsWith(manager.name) }) }
        }
    }

    /** What a device gives and Robolectric lacks. */
    private fun Application.deviceFacts() {
        // Every device has an ANDROID_ID, the device id the app sends.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        DeviceInformation.invalidateCache()
        // Firebase's init provider sets up the default app from the build's Google services values.
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setApiKey("test").setProjectId("test").build())
        // A network with internet.
        val connectivity = getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // On Android Retrofit answers on the main thread; on Robolectric's JVM it would answer on OkHttp's.
        val executor = Class.forName("retrofit2.Platform").getDeclaredField("callbackExecutor")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        unsafe.putObject(unsafe.staticFieldBase(executor), unsafe.staticFieldOffset(executor),
            Executor { Handler(Looper.getMainLooper()).post(it) })
    }

    private fun static(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
}
