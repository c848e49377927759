/*
 * Reports the cloud connection state of a sync device type and chooses which connection flow to
 * start. Types flagged isV3CloudConnection are answered through DeviceListManager by both methods.
 * The other types read flags stored in AppPreferences or on the stored GKUser. A separate check
 * queries the local reading table to decide whether to show the Hedia reading warning.
 */
package com.garvelin.library.utilities

import android.content.Context

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.library.enums.ConnectedStatus
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging

import app.preferences.AppPreferences


object CloudConnectionUtil {

    private val logger = Logging.getLoggerForThisClass()

    fun getConnectivityStatus(context: Context, syncDeviceType: SyncDeviceType): ConnectedStatus? {
        // The V3 check runs before the per-type branches, so a V3 type never reaches them.
        if (syncDeviceType.isV3CloudConnection) {
            return if (DeviceListManager.isCloudConnected(context, syncDeviceType)) {
                ConnectedStatus.CONNECTED
            } else {
                ConnectedStatus.DISCONNECTED
            }
        }

        return when (syncDeviceType) {
            SyncDeviceType.DEXCOM_ACCOUNT -> {
                if (AppPreferences.getGKUser(context).dexcomConnected == true) {
                    ConnectedStatus.CONNECTED
                } else {
                    ConnectedStatus.DISCONNECTED
                }
            }
            SyncDeviceType.SENSEONICS_EVERSENSE_ACCOUNT -> {
                if (AppPreferences.isEversenseConnected(context)) {
                    ConnectedStatus.CONNECTED
                } else {
                    ConnectedStatus.DISCONNECTED
                }
            }
            SyncDeviceType.OMNIPOD_DASH_CLOUD -> {
                AppPreferences.getOmnipodDashCloudStatus(context)?.let {
                    try {
                        // The stored text is upper-cased before matching, so "pending" becomes
                        // PENDING. Any text that matches no enum constant, and a missing value,
                        // both give DISCONNECTED.
                        ConnectedStatus.valueOf(it.uppercase())
                    } catch (e: Exception) {
                        ConnectedStatus.DISCONNECTED
                    }
                } ?: ConnectedStatus.DISCONNECTED
            }
            SyncDeviceType.INSULET_OMNIPOD_5_CLOUD -> {
                AppPreferences.getGKUser(context)?.let { user ->
                    when {
                        // PENDING requires the flag to be explicitly false and a recorded Podder
                        // Central visit. A null flag, or a missing user, gives DISCONNECTED.
                        user.insuletOp5Connected == false
                            && AppPreferences.isUserVisitedPodderCentral(context) -> {
                            ConnectedStatus.PENDING
                        }
                        user.insuletOp5Connected == true -> ConnectedStatus.CONNECTED
                        else -> ConnectedStatus.DISCONNECTED
                    }
                } ?: ConnectedStatus.DISCONNECTED
            }
            else -> null
        }
    }

    fun shouldShowHediaReadingWarning(context: Context): Boolean {
        if (AppPreferences.isDontShowAgainHediaWarning(context)) return false
        // Only readings that are not soft-deleted and are timestamped within the last ten minutes
        // of GMT now count. The warning shows only when there are none, unless the user chose not
        // to see it again.
        val tenMinutesAgo = DateUtil.addMinutes(DateUtil.nowGMT, -10)
        val recentReadings = DatabaseHelper.getHelper(context).readingDao.queryBuilder().where()
            .eq("softDeleted", false)
            .and()
            .ge("timestamp", tenMinutesAgo)
            .query()
        return recentReadings.isEmpty()
    }

    fun isHediaSeatAvailable(context: Context) = false

    fun startCloudFlowForSyncDeviceType(
        ctx: Context,
        syncDeviceType: SyncDeviceType,
        v3ConnectionCallback: () -> Unit,
        v2ConnectionCallback: () -> Unit,
        op5ConnectionCallback: () -> Unit,
    ) {
        when {
            // A V3 type whose cloud connection lookup returns null logs an error and invokes no
            // callback.
            syncDeviceType.isV3CloudConnection -> {
                DeviceListManager.getCloudConnection(
                    context = ctx,
                    syncDeviceType = syncDeviceType
                )?.let {
                    v3ConnectionCallback()
                } ?: logger.e("Cloud connection was null! - Not starting cloudConnectionFlow().")
            }
            // Omnipod 5 is matched by type because it is not a V3 type, and every remaining type
            // gets the V2 callback.
            syncDeviceType == SyncDeviceType.INSULET_OMNIPOD_5_CLOUD -> op5ConnectionCallback()
            else -> v2ConnectionCallback()
        }
    }
}
