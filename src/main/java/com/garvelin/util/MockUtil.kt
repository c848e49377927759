/*
 * Keeps test-time state: whether the process runs with Espresso present, and the app type that
 * GKConfig.getApp reports during such runs instead of reading the application class. The constants
 * are fixed credentials and emails for test input.
 */
package com.garvelin.util

import com.garvelin.util.GKConfig.AppType
import java.util.concurrent.atomic.AtomicBoolean

object MockUtil {

    private var sIsRunningTest: AtomicBoolean? = null
    private var sAppType: AppType? = null
    const val VALID_USER_NAME = "username"
    const val INVALID_USER_NAME = "usernot"
    const val VALID_PASSWORD = "tester1!"
    const val INVALID_PASSWORD = "password"
    const val INVALID_EMAIL = "invalid email"
    const val VALID_EMAIL = "email@email.com"

    /**
     * Setting this changes getApp only where isRunningTest returns true.
     */
    @set:JvmStatic
    @JvmStatic
    var appType: AppType
        get() {
            // Defaults to GARVELIN until a test sets another type.
            if (sAppType == null) {
                sAppType = AppType.GARVELIN
            }
            return sAppType!!
        }
        set(appType) {
            sAppType = appType
        }

    // Tests are detected by checking whether Espresso is on the classpath; the result is cached.
    @JvmStatic
    @Synchronized
    fun isRunningTest(): Boolean {
        if (sIsRunningTest == null) {
            var result = false
            try {
                // If loading fails with an error other than ClassNotFoundException, the flag stays
                // unset and the next call tries again.
                Class.forName("androidx.test.espresso.Espresso")
                result = true
            } catch (ignore: ClassNotFoundException) {
            }

            sIsRunningTest = AtomicBoolean(result)
        }

        return sIsRunningTest!!.get()
    }
}
