/*
 * Supplies the callbacks ServerSyncManager uses to read and store app state during sync and to
 * react to newly synced data. Most methods forward directly to AppPreferences using the held
 * context. The rest turn synced insulins and pen alarms into broadcasts or notifications, and run
 * goal migration and hypo detection against the database helper that the sync passes in. Apart
 * from the context, the handler keeps no state of its own.
 */
package com.garvelin.library.servertasks.v2

import android.content.Context
import android.content.Intent
import app.preferences.AppPreferences
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.devicesync.util.DialoqUtility
import com.garvelin.devicesync.util.HypoDetectionUtility
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.R
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.serversync.ServerSyncManager
import com.garvelin.util.NotificationUtil
import java.sql.SQLException

class GarvelinServerSyncManagerDataHandler(private val context: Context) : ServerSyncManager.DataHandler {

    override fun addValidicDevices(user: GKUser?) {
        SyncDeviceStorageManager.addValidicDevices(context, user)
    }

    override fun broadcastNewInsulins(insulins: List<GKInsulin>) {
        // Nothing is broadcast unless a cookie string is stored and the user is logged in.
        if (AppPreferences.getCookiesString(context) == null || !AppPreferences.isLoggedIn(context)) {
            return
        }
        // Number of synced insulins per pen guid
        val insulinsWithPens = insulins
            .filter { it.insulinPenGuid != null }
            .groupBy { it.insulinPenGuid }
            .map { Pair(it.key, it.value.size) }
            .toTypedArray()
        // Example: insulins on pens A, A and B plus one with no pen give {A=2, B=1}; insulins
        // without a pen guid are dropped before grouping, and an empty list gives an empty map
        // that is still broadcast.
        val insulinPerPen = hashMapOf(*insulinsWithPens)

        val intent = Intent("garvelin_action_fensalor_event")
        intent.putExtra("EventType", "bundle_new_insulins_synced")
        // HashMap is Serializable, so it goes in through the Serializable overload of putExtra.
        intent.putExtra("insulin_only", insulinPerPen)
        context.sendBroadcast(intent)
    }

    override fun broadcastNewPenAlarms(alarms: List<GKInsulinPenAlarm>) {
        // Only the single alarm chosen by DialoqUtility is reported; nothing is shown when it
        // returns null, when the pen guid has no stored BLE address, or when no title and text can
        // be built.
        val alarmToNotify = DialoqUtility.getAlarmForNotification(alarms)
        if (alarmToNotify != null) {
            val address = BleMeterStorageManager.getAddressFromGuid(context, alarmToNotify.insulinPenGuid)
            val isInForeground = GarvelinAndroidConfig.sharedInstance()?.garvelinApplication?.garvelinBleManager?.isAppInForeground
            if (address != null) {
                val titleAndText = DialoqUtility.getNotificationTitleAndText(context, alarmToNotify)
                titleAndText?.let {
                    // A null foreground flag, which results when any link in the config chain is
                    // missing, counts as background and leads to a system notification instead of
                    // a broadcast.
                    if (isInForeground == true) {
                        // positiveText is a string resource id, so receivers of the broadcast get
                        // an Int that they have to resolve to text.
                        val positiveText = if (alarmToNotify.type == GKInsulinPenAlarm.Type.NOVO_DIALOQ_EXPIRED_EOL) {
                            R.string.ok_i_will
                        } else {
                            R.string.got_it
                        }

                        val intent = Intent("garvelin_action_new_insulin_pen_alarm")
                        intent.putExtra("insulinPenAlarmTitle", it.first)
                        intent.putExtra("insulinPenAlarmText", it.second)
                        intent.putExtra("insulinPenAlarmPositiveText", positiveText)
                        context.sendBroadcast(intent)
                    } else {
                        NotificationUtil.postBigTextNotification(context, R.drawable.notif_icon, it.first, it.second)
                    }
                }
            }
        }
    }

    override fun getEnrollmentCompletedTimestamp(): Long {
        return AppPreferences.getEnrollmentCompletedTimestamp(context)
    }

    override fun getKioskUnitPreference(): BloodGlucoseUnits {
        return AppPreferences.KioskPreferences.getKioskUnits(context)
    }

    override fun getLocalUser(): GKUser? {
        return AppPreferences.getGKUser(context)
    }

    /**
     * Reads the offset through the context passed in, not the one held by this handler.
     */
    override fun getServerOffset(context: Context): Long {
        return AppPreferences.getServerOffset(context)
    }

    override fun isKiosk(): Boolean {
        return AppPreferences.KioskPreferences.isKioskMode(context)
    }

    override fun isKioskNewUser(): Boolean {
        return AppPreferences.KioskPreferences.isKioskNewUser(context)
    }

    override fun performGoalMigration(goals: List<GKGoal>, helper: GarvelinDatabaseHelper?) {
        // Migration runs only when the sync supplies a helper.
        if (helper != null) {
            GoalsUtil.runGoalMigrationCheck(context, helper)
        }
    }

    @Throws(SQLException::class)
    override fun performHypoDetection(newOrUpdatedObjects: List<GKReadingEntry>, helper: GarvelinDatabaseHelper?) {
        // Kiosk mode skips hypo detection entirely. Otherwise a non-empty list sets the
        // check-on-start flag, and detection runs even on an empty list. Each modified hypo is
        // then created or updated through helper; with a null helper the results are computed and
        // logged but never stored. An SQLException from the helper propagates to the caller.
        if (!AppPreferences.KioskPreferences.isKioskMode(context)) {
            if (newOrUpdatedObjects.size > 0) {
                AppPreferences.setShouldCheckHypoOnStart(context, true)
            }

            val hypoResults = HypoDetectionUtility.performHypoDetection(context, newOrUpdatedObjects)
            ServerSyncManager.logger.d("creating or updating hypos: " + hypoResults.modifiedHypos.size)

            for (hypo in hypoResults.modifiedHypos) {
                helper?.createOrUpdate(context, hypo)
            }
        }
    }

    override fun storeGuardianConsented(guardianConsented: Boolean) {
        AppPreferences.setGuardianConsented(context, guardianConsented)
    }

    override fun storeGuardianEmail(guardianEmail: String) {
        AppPreferences.setGuardianEmail(context, guardianEmail)
    }

    override fun storeIsMinor(isMinor: Boolean) {
        AppPreferences.setMinor(context, isMinor)
    }

    override fun storeLocalUser(user: GKUser?, isRandomPin: Boolean) {
        // Stores the user and the isRandomPin flag together in one call.
        AppPreferences.setGKUserWithFlag(context, user, isRandomPin)
    }
}
