package com.garvelin.garvelin

import android.Manifest
import android.content.ContentProvider
import android.content.pm.PackageManager
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.localpersistence.SharedPreferencesUtility
import com.garvelin.serversync.ModelUtil
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The host's part: Robolectric boots a fresh application for every test (it picks this class over
 * GarvelinApplication by its name), while Koin's context is one per JVM. Each test's application
 * starts Koin in onCreate, so the context is closed again after each test. The preference store, the
 * database and the components onCreate registers with it and with the sync parser are one per process
 * too (static fields): they are dropped after each test, as a new process would.
 */
class TestGarvelinApplication : GarvelinApplication(), TestLifecycleApplication {
    override fun onCreate() {
        // The manifest's permissions, which the platform grants at install.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // Robolectric names this class in the package's ApplicationInfo; the app reads the manifest's.
        applicationInfo.className = GarvelinApplication::class.java.name
        super.onCreate()
    }

    override fun beforeTest(method: Method) {
        // The manifest's content providers, which the platform creates when the app starts.
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) {
        stopKoin()
        static(SharedPreferencesUtility::class.java, "sSecureInstance").set(null, null)
        static(DatabaseHelper::class.java, "instance").set(null, null)
        (static(DatabaseHelper::class.java, "sComponentHelpers").get(null) as MutableSet<*>).clear()
        (static(ModelUtil::class.java, "componentParsers").get(null) as MutableSet<*>).clear()
    }

    private fun static(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
}
