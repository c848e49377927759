/*
 * Builds the hardware-ordering flow. The user first picks device types, then sees a device list,
 * and the list's answers choose the next step: ordering, USB selection, welcome-kit confirmation,
 * getting started, an uploader tutorial or the main screen. Each step merges its results into the
 * flow's shared extras, and later steps read them back, such as the selected devices for the
 * tutorial. The source drives several of these branches.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import app.preferences.AppPreferences
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.utilities.UserUtil
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.FtueDeviceTypeSelectionActivity
import com.garvelin.logbook.activity.sync.DeviceListActivity
import com.garvelin.logbook.activity.sync.UploaderActivity
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.util.GKConfig
import flow.Flow
import flow.flow

fun Context.orderHardwareFlow(
    source: FlowConstants.Source,
    isRedesign: Boolean = false
): Flow = flow {

    setOrigin("deviceTypeSelection")

    followedBy(
        marks("deviceTypeSelection", post(FtueDeviceTypeSelectionActivity::class.java) {
            if (isRedesign) putSerializable("skin", RedesignSkin)
        }),
        { f, activity ->
            f.putExtras(Bundle().apply {
                // Carries the skin from the first screen forward to the later steps.
                putSerializable("skin", activity.skin)
            })
            // With no devices chosen, enrollment is logged as completed and the device list is
            // skipped.
            if (activity.noDevicesSelected) {
                EventLogging.logEnrollmentEvent(
                    EventLoggingConstants.AnalyticsEvent.ENROLLMENT_COMPLETED,
                    AppPreferences.getCppStartedTimestamp(activity)
                )
                "mainActivity"
            } else {
                "deviceList"
            }
        }
    )

    followedBy(
        marks("deviceList", post(DeviceListActivity::class.java) {
            putBoolean("request_hardware_flow", true)
            putBoolean("reactSignUp", source == FlowConstants.Source.ONBOARDING)
            // Feeds the type-selection screen's device-type bundle into the device list.
            withExtras { activity: FtueDeviceTypeSelectionActivity ->
                activity.getDeviceTypeBundle(false)
            }
        }),
        { f, activity ->
            f.putExtras(activity.selectedDevicesBundle)
            // The first true case wins, so order matters. For example, a non-onboarding user who
            // needs a cable gets selectUsb, not shoppingCart.
            when {
                GKConfig.isCro(this@orderHardwareFlow) ||
                    !UserUtil.canOrderHardware(this@orderHardwareFlow) -> "getStarted"
                activity.isCableRequired -> "selectUsb"
                // Every check below this one applies only to onboarding.
                source != FlowConstants.Source.ONBOARDING -> "shoppingCart"
                activity.isOnlyUploaderDevices -> "uploaderTutorial"
                activity.isNoHardwareRequired -> "getStarted"
                activity.isOnlyV3CloudConnectionDevices -> "getStarted"
                activity.isWelcomeKitEligible -> "confirmInformation"
                activity.hasSentSupportNewDeviceMessage -> "mainActivity"
                else -> "shoppingCart"
            }
        }
    )

    // These nodes hand off to nested flows, and each receives the same source.
    marks("confirmInformation", confirmInformationFlow(source))
    marks("selectUsb", hardwareFlow(source))
    marks("shoppingCart", shopFlow(source))
    marks("getStarted", GetStartedFlow(this@orderHardwareFlow, source, null))

    followedBy(
        marks("uploaderTutorial", post(UploaderActivity::class.java) {
            // Reads the devices that the device-list step merged into the shared bundle. If none
            // were stored, none are passed on.
            this@flow.flowBundle.getParcelableArrayList<Parcelable>("selectedDevices")?.let {
                putParcelableArrayList("selectedDevices", it)
            }
            putString("source", "enrollment")
        }),
        "mainActivity"
    )

    // This is the common endpoint, reached from an empty type selection, the device list or the
    // uploader tutorial.
    marks("mainActivity", post(MainActivity::class.java) {
        asNewTask()
        putBoolean("bundle_first_start_after_enrollment", source == FlowConstants.Source.ONBOARDING)
    })
}
