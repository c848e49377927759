package com.garvelin.cro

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

// TEMPORARY copy until the host part is shared
class TestCroApplication : CroApplication(), TestLifecycleApplication {
    override fun onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        applicationInfo.className = CroApplication::class.java.name
        super.onCreate()
    }

    override fun beforeTest(method: Method) {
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
