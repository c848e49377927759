/*
 * Wipes local account state and returns the app to the first-run screen. logOut saves the last
 * account email, unpairs devices and calls clearData to reset preferences, MIDS prefs and the
 * database. It then deletes files, drops the stats caches, turns off push, logs out of event
 * logging and clears MIDS state. Exceptions in the storage steps are printed and swallowed, so the
 * later steps and the navigation still run.
 */
package com.garvelin.logbook.utility

import android.content.Context
import android.content.Intent
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.eventlogging.EventLogging
import com.garvelin.library.DefaultUnpairBleHandler
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.localpersistence.util.FileUtility
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.util.MidsPrefs
import com.urbanairship.UAirship
import app.preferences.AppPreferences
import java.sql.SQLException

/**
 * Utility class used to streamline some logout functions
 */
object LogoutUtil {
    fun clearData(context: Context) {
        // All three resets share one try, so a failure stops the remaining resets but is not
        // rethrown.
        try {
            AppPreferences.clearAllLogbook(context, DefaultUnpairBleHandler)
            MidsPrefs.clearAll(context)
            DatabaseHelper.getHelper(context).clearAllData()
        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun logOut(context: Context) {
        try {
            // The user is read before clearData runs, while preferences still hold it.
            val user = AppPreferences.getGKUser(context)
            if (user != null) {
                AppPreferences.setLastLoggedInAccount(context, user.email)
            }

            SyncDeviceStorageManager.unpairAllDevices(context, DefaultUnpairBleHandler)

            clearData(context)
        } catch (e: SQLException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        FileUtility.deleteFilesAsynchronously(context)

        StatsDataSource.invalidateCaches()
        UAirship.shared().pushManager.setPushEnabled(false)
        UAirship.shared().pushManager.setUserNotificationsEnabled(false)
        EventLogging.logout()
        MidsManager.sharedInstance().clear()

        val landingIntent = Intent(context, FtueActivity::class.java)
        // CLEAR_TOP removes activities above an existing FtueActivity, and NEW_TASK allows the
        // start from a non-activity context.
        landingIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(landingIntent)
    }
}
