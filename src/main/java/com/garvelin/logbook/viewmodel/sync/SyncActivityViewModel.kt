/*
 * Sends the user from a sync screen into device syncing. The instance side reads the launch
 * intent: the onboarding flag and skin are read out, and the raw extras are handed on to
 * fragments. The companion builds the intents for SyncActivity and UploaderActivity. Outside the
 * CRO app, sync stops for the four Dexcom receiver types listed until a consent answer exists: the
 * dialog's answer is sent to the server, and only on success is it stored locally and sync called
 * again. startCloudFlow decides whether cloud connection setup is needed and then hands off to
 * CloudConnectionUtil.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel

import app.preferences.AppPreferences

import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.library.servertasks.user.PutDexcomConsentTask
import com.garvelin.library.tutorial.TutorialSelectedScreen
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.CloudConnectionUtil
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.activity.sync.UploaderActivity
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.SyncDeviceType.DEXCOM_ACCOUNT
import com.garvelin.syncdevicetypes.SyncDeviceType.DEXCOM_G4
import com.garvelin.syncdevicetypes.SyncDeviceType.DEXCOM_G5
import com.garvelin.syncdevicetypes.SyncDeviceType.DEXCOM_G5_TOUCHSCREEN_RECEIVER
import com.garvelin.syncdevicetypes.SyncDeviceType.DEXCOM_G6_TOUCHSCREEN_RECEIVER
import com.garvelin.syncdevicetypes.SyncDeviceType.DEXCOM_TRANSMITTER
import com.garvelin.syncdevicetypes.SyncDeviceType.SENSEONICS_EVERSENSE_ACCOUNT
import com.garvelin.util.GKConfig



class SyncActivityViewModel(val context: Context) : ViewModel() {
    /**
     * setUp must run before getFragmentArguments; reading this lateinit property earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var intent: Intent
    private var hostSkin: Skin? = null
    var isOnboardingFlow = false

    fun setUp(intent: Intent) {
        this.intent = intent
        isOnboardingFlow = intent.getBooleanExtra("isOnboardingFlow", false)
        val skinExtra = intent.getSerializableExtra("skin")
        // A missing extra, or one of another type, leaves hostSkin null instead of failing a cast.
        hostSkin = if (skinExtra is Skin) skinExtra else null
    }

    fun getFragmentArguments(): Bundle? = intent.extras

    companion object {
        private fun putDexcomConsentAndSync(
            context: Context,
            agreed: Boolean,
            syncDeviceType: SyncDeviceType,
            guid: String?,
            skin: Skin?,
            startedFromGoal: Boolean,
            tutorialSelectedScreen: TutorialSelectedScreen?,
            selectedDeviceType: SelectedDeviceType,
            fensalorDeviceData: FensalorDeviceData?
        ) {
            // The answer is sent as "agree" or "disagree". Local consent is recorded and the sync
            // continues only in onSuccess, so after an error nothing is stored and no sync starts.
            PutDexcomConsentTask(RetrofitUtil.createRetrofit(context))
                .execute(object : ApiListener<Void?>() {
                    override fun onPreExecute() {}
                    override fun onSuccess(data: Void?) {
                        ConsentsManager.consentTo(GKConsent.AgreementType.DEXCOM, agreed)
                        // Calls sync again with the original arguments, after the answer has been
                        // stored through ConsentsManager.
                        sync(
                            context, syncDeviceType, guid, startedFromGoal, skin,
                            tutorialSelectedScreen, selectedDeviceType, fensalorDeviceData
                        )
                    }

                    override fun onError(throwable: Throwable?) {
                        throwable?.printStackTrace()
                    }
                }, if (agreed) "agree" else "disagree")
        }

        private fun showDexcomConsentDialog(
            context: Context,
            syncDeviceType: SyncDeviceType,
            guid: String?,
            skin: Skin?,
            startedFromGoal: Boolean,
            tutorialSelectedScreen: TutorialSelectedScreen?,
            selectedDeviceType: SelectedDeviceType,
            fensalorDeviceData: FensalorDeviceData?
        ) {
            // The dialog cannot be cancelled, so the user must answer. Yes and No both go through
            // putDexcomConsentAndSync and differ only in the agreed flag.
            AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(R.string.share_dexcom_title)
                .setMessage(R.string.share_dexcom_message)
                .setPositiveButton(R.string.yes) { _, _ -> putDexcomConsentAndSync(context, true, syncDeviceType, guid, skin, startedFromGoal, tutorialSelectedScreen, selectedDeviceType, fensalorDeviceData) }
                .setNegativeButton(R.string.no) { _, _ -> putDexcomConsentAndSync(context, false, syncDeviceType, guid, skin, startedFromGoal, tutorialSelectedScreen, selectedDeviceType, fensalorDeviceData) }
                .show()
        }

        @JvmStatic
        fun showUploaderActivity(
            context: Context,
            skin: Skin? = null,
            syncDeviceType: SyncDeviceType,
            startedFromGoal: Boolean = false,
            goalStartTimestamp: String? = null,
            goalType: GKGoal.GoalType? = null
        ) {
            // The stored device entry is found by the enum's toString name and sent as the only
            // element of the selectedDevices list.
            val selectedDevice =
                DeviceListManager.getOrEmpty(context).getForName(syncDeviceType.toString())
            val uploaderIntent = Intent(context, UploaderActivity::class.java).apply {
                putExtra("selectedDevices", arrayListOf(selectedDevice))
                // Only uploads started from a goal carry the skin and goal details. Otherwise the
                // skin argument is not passed on, and the source is SYNC.
                if (startedFromGoal) {
                    putExtra("skin", skin)
                    putExtra("source", "goal")
                    putExtra("goalStartTimestamp", goalStartTimestamp)
                    putExtra("goalType", goalType)
                } else {
                    putExtra("source", EventLoggingConstants.EventProperty.SYNC.toString())
                }
            }
            context.startActivity(uploaderIntent)
        }

        fun startCloudFlow(
            context: Context,
            syncDeviceType: SyncDeviceType,
            v3ConnectionCallback: () -> Unit,
            v2ConnectionCallback: () -> Unit,
            op5ConnectionCallback: () -> Unit
        ) {
            val user = AppPreferences.getGKUser(context)
            // needsDexcomCloudFlow holds only for DEXCOM_ACCOUNT when dexcomConnected is null.
            // maybeDexcomCloudFlow holds for any type when dexcomConnected is false. Example: with
            // a G6 touchscreen receiver, false starts the flow, while true or null start it only
            // if the type is a V3 cloud connection.
            val needsDexcomCloudFlow = syncDeviceType == DEXCOM_ACCOUNT && user.dexcomConnected == null
            val dexcomConnected = user.dexcomConnected
            val maybeDexcomCloudFlow =
                !(dexcomConnected == null || dexcomConnected)
            val maybeEversenseCloudFlow =
                syncDeviceType == SENSEONICS_EVERSENSE_ACCOUNT &&
                        !AppPreferences.isEversenseConnected(context)
            // If none of the four conditions hold, the method returns without calling any
            // callback.
            if (needsDexcomCloudFlow ||
                maybeDexcomCloudFlow ||
                maybeEversenseCloudFlow ||
                syncDeviceType.isV3CloudConnection()
            ) {
                CloudConnectionUtil.startCloudFlowForSyncDeviceType(
                    context,
                    syncDeviceType,
                    v3ConnectionCallback,
                    v2ConnectionCallback,
                    op5ConnectionCallback
                )
            }
        }

        fun startSyncTutorial(
            context: Context,
            syncDeviceType: SyncDeviceType?,
            startedFromGoal: Boolean = false,
            skin: Skin? = null
        ) {
            val syncIntent = Intent(context, SyncActivity::class.java).apply {
                putExtra("sync_device_type", syncDeviceType)
                putExtra("skin", skin)
                // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the context is not an
                // Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (startedFromGoal) {
                    putExtra("source", "goal")
                }
            }
            context.startActivity(syncIntent)
        }

        @JvmStatic
        fun sync(
            context: Context,
            type: SyncDeviceType,
            guid: String?,
            startedFromGoal: Boolean = false,
            skin: Skin?,
            tutorialSelectedScreen: TutorialSelectedScreen? = null,
            selectedDeviceType: SelectedDeviceType = SelectedDeviceType.NONE,
            fensalorDeviceData: FensalorDeviceData? = null
        ) {
            // The CRO app skips the Dexcom consent check entirely.
            if (GKConfig.getApp(context) != GKConfig.AppType.CRO) {
                if (type == DEXCOM_G4 || type == DEXCOM_G5 || type == DEXCOM_G5_TOUCHSCREEN_RECEIVER || type == DEXCOM_G6_TOUCHSCREEN_RECEIVER) {
                    if (ConsentsManager.hasNotYetConsentedTo(GKConsent.AgreementType.DEXCOM)) {
                        showDexcomConsentDialog(context, type, guid, skin, startedFromGoal, tutorialSelectedScreen, selectedDeviceType, fensalorDeviceData)
                        return
                    }
                }
            }

            var newGuid = guid
            // For a paired Dexcom transmitter, the guid passed in is replaced by the first guid
            // that BleMeterStorageManager has stored for that type.
            if (type === DEXCOM_TRANSMITTER
                && BlePairingUtility.isDexcomTransmitterPaired(context)
            ) {
                val syncedGuid = BleMeterStorageManager.getSyncedGuid(context, type)
                newGuid = syncedGuid.first()
            }

            // The guid is stored before SyncActivity starts, even when newGuid is null.
            BleMeterStorageManager.putBleGuid(
                context,
                StoredSyncDeviceType(context, type, newGuid)
            )
            val syncIntent = Intent(context, SyncActivity::class.java).apply {
                putExtra("sync_device_type", type)
                putExtra("selectedDeviceType", selectedDeviceType)
                putExtra("skin", skin)
                putExtra("guid", newGuid)
                putExtra("fensalorDeviceData", fensalorDeviceData)
                if (startedFromGoal) {
                    putExtra("source", "goal")
                }
                // The extra is added only when a screen was given, so SyncActivity can tell apart
                // "no screen" and a chosen one.
                if (tutorialSelectedScreen != null) {
                    putExtra("tutorialSelectedScreen", tutorialSelectedScreen)
                }

            }
            // From the splash activity, SyncActivity is started for a result with request code 25,
            // so the splash screen gets the outcome. Any other context starts it as a new task.
            if (context is SyncSplashActivity) {
                context.startActivityForResult(
                    syncIntent,
                    25
                )
            } else {
                syncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(syncIntent)
            }
        }
    }
}
