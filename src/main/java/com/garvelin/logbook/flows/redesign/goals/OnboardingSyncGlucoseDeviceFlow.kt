/*
 * Builds an onboarding flow for syncing a glucose device as part of a goal, run as a series of
 * screens joined by step names. The flow starts at the information screen registered as its
 * origin. From there it ends at once if a device type is already known; otherwise it goes to a
 * selection screen, which branches to manual insulin entry or to a device list. Each branch ends
 * on a result of RESULT_OK whose intent carries the goal start timestamp, the source "goal" and
 * the goal type. Every string returned by a follow-up lambda must match a name passed to marks.
 */
package com.garvelin.logbook.flows.redesign.goals

import android.app.Activity
import android.content.Context
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.library.models.AddEvent
import com.garvelin.logbook.activity.redesign.ManuallyEnterInsulinActivity
import com.garvelin.logbook.activity.redesign.RedesignAddEventActivity
import com.garvelin.logbook.activity.redesign.onboarding.syncglucosedevice.RedesignSyncGlucoseDeviceInformationActivity
import com.garvelin.logbook.activity.redesign.onboarding.syncglucosedevice.RedesignSyncGlucoseDeviceSelectionActivity
import com.garvelin.logbook.activity.sync.DeviceListActivity
import com.garvelin.logbook.activity.sync.DeviceNotFoundActivity
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.skin.RedesignSkin
import flow.Flow
import flow.flow

/**
 * Serves both as the origin id and as the mark of the information step, so the information screen
 * is where the flow is rooted.
 */
private const val ORIGIN = "redesignSyncGlucoseDeviceInformationActivity"

// Each step is marked by a name; the follow-up lambdas return the name of the next step
// or the result of finishing the flow.
fun Context.onboardingSyncGlucoseDeviceFlow(
    goalSyncType: GKGoal.GoalSyncType,
    goalStartTimestamp: String,
    syncDeviceType: SyncDeviceType? = null,
    skipInformation: Boolean = false,
    isExisting: Boolean
): Flow {
    return flow {
        // The relay is built from skipInformation and attached to the origin.
        setOrigin(ORIGIN, OnboardingSyncDeviceFlowEntryRelay(skipInformation))

        followedBy(
            marks(ORIGIN, post(RedesignSyncGlucoseDeviceInformationActivity::class.java) {
                putSerializable("skin", RedesignSkin)
                putSerializable("goalSyncType", goalSyncType)
                putString("goalStartTimestamp", goalStartTimestamp)
                putSerializable(
                    "goalType",
                    if (isExisting) GKGoal.GoalType.SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE else GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE
                )
                // The key is written only when a device type was passed in; otherwise the
                // information screen gets no "sync_device_type" extra.
                syncDeviceType?.let {
                    putSerializable("sync_device_type", it)
                }
            })
        ) { f: Flow, a: RedesignSyncGlucoseDeviceInformationActivity ->
            if (syncDeviceType != null) {
                // With a known device type the flow finishes right after the information screen
                // and skips selection and the device list. It reuses that screen's intent as the
                // result, with "deviceList" set to a one-element array holding the type's string
                // and a flag to go straight to the tutorial.
                f.finishWithResult(Activity.RESULT_OK, a.intent.apply {
                    putExtra("deviceList", arrayOf(syncDeviceType.toString()))
                    putExtra("skip_and_go_to_tutorial", true)
                    putExtra("goalStartTimestamp", goalStartTimestamp)
                    putExtra("source", "goal")
                    putExtra("goalType", goalSyncType.toGoalType(isExisting))
                })
            } else {
                "redesignSyncGlucoseDeviceSelectionActivity"
            }
        }

        // Reached only when syncDeviceType is null. If the "syringe" flag in the selection's
        // device type bundle is true, the next step is manual insulin entry; a missing flag counts
        // as false and leads to the device list.
        followedBy(
            marks("redesignSyncGlucoseDeviceSelectionActivity", post(RedesignSyncGlucoseDeviceSelectionActivity::class.java) {
                putSerializable("skin", RedesignSkin)
                putSerializable("goalSyncType", goalSyncType)
                putString("goalStartTimestamp", goalStartTimestamp)
            })
        ) { _: Flow, a: RedesignSyncGlucoseDeviceSelectionActivity ->
            if (a.getDeviceTypeBundle().getBoolean("syringe", false)) "manuallyEnterInsulin" else "deviceList"
        }

        // Entered from the selection step or from the device list. If "contact us" was clicked,
        // the next step is the device-not-found screen; otherwise it is the add-event screen.
        followedBy(
            marks("manuallyEnterInsulin", post(ManuallyEnterInsulinActivity::class.java) {
                putSerializable("skin", RedesignSkin)
                putString("goalStartTimestamp", goalStartTimestamp)
            })
        ) { _: Flow, a: ManuallyEnterInsulinActivity ->
            if (a.wasContactUsClicked) "deviceNotFoundActivity" else "redesignAddEventActivity"
        }

        // Takes a fixed next-step name instead of a lambda, so leaving this screen always leads to
        // the add-event screen.
        followedBy(
            marks("deviceNotFoundActivity", post(DeviceNotFoundActivity::class.java) {
                putSerializable("skin", RedesignSkin)
                putString("goalStartTimestamp", goalStartTimestamp)
                putString("source", "goal")
                putSerializable("goalSyncType", goalSyncType)
                putSerializable("goalType", goalSyncType.toGoalType(isExisting))
            }),
            "redesignAddEventActivity"
        )

        // Opens the add-event screen preset to an insulin quick add.
        followedBy(
            marks("redesignAddEventActivity", post(RedesignAddEventActivity::class.java) {
                putSerializable("quickAddType", AddEvent.Type.INSULIN)
                putString("goalStartTimestamp", goalStartTimestamp)
                putString("source", "goal")
                putSerializable("goalType", goalSyncType.toGoalType(isExisting))
            })
        ) { f: Flow, a: RedesignAddEventActivity ->
            f.finishWithResult(Activity.RESULT_OK, a.resultIntent.apply {
                putExtra("from_quick_add", true)
                putExtra("goalStartTimestamp", goalStartTimestamp)
                putExtra("source", "goal")
                putExtra("goalType", goalSyncType.toGoalType(isExisting))
            })
        }

        // The device list can route back to manual insulin entry.
        followedBy(
            marks("deviceList", post(DeviceListActivity::class.java) {
                putSerializable("skin", RedesignSkin)
                putBoolean("sync_flow", true)
                putSerializable("goalSyncType", goalSyncType)
                putBoolean("isOnboardingFlow", true)
                putString("goalStartTimestamp", goalStartTimestamp)
                putSerializable("goalType", goalSyncType.toGoalType(isExisting))
                // Carries over the device selection made on the previous step
                withExtras { it: RedesignSyncGlucoseDeviceSelectionActivity -> it.getDeviceTypeBundle() }
            })
        ) { f: Flow, a: DeviceListActivity ->
            if (a.shouldProceedWithManualInsulinEntering) {
                "manuallyEnterInsulin"
            } else {
                // Any other outcome of the device list ends the flow, passing on that screen's
                // result intent with the goal extras added.
                f.finishWithResult(Activity.RESULT_OK, a.resultIntent.apply {
                    putExtra("goalStartTimestamp", goalStartTimestamp)
                    putExtra("source", "goal")
                    putExtra("goalType", goalSyncType.toGoalType(isExisting))
                })
            }
        }
    }
}
