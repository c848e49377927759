package com.garvelin.garvelin

import android.Manifest
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The host's part: Robolectric boots a fresh application for every test (it picks this class over
 * GarvelinApplication by its name), while Koin's context is one per JVM. Each test's application
 * starts Koin in onCreate, so the context is closed again after each test.
 */
class TestGarvelinApplication : GarvelinApplication(), TestLifecycleApplication {
    override fun onCreate() {
        // The manifest's permissions, which the platform grants at install.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        super.onCreate()
    }

    override fun beforeTest(method: Method) {}
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) {
        stopKoin()
    }
}
