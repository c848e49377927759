/*
 * Picks the tutorial specification for a sync device type and passes it the metadata and action
 * callback. Java callers reach the function through the class named TutorialDeviceSpecificationKt.
 */
@file:JvmName("TutorialDeviceSpecificationKt")

package com.garvelin.library.tutorial.specification

import com.garvelin.library.tutorial.event.TutorialAction
import com.garvelin.library.tutorial.specification.screen.DeviceTutorialMetaData
import com.garvelin.syncdevicetypes.SyncDeviceType

fun tutorialSpecification(
    syncDeviceType: SyncDeviceType,
    metaData: DeviceTutorialMetaData,
    action: (TutorialAction) -> Unit,
): TutorialDeviceSpecification = when (syncDeviceType) {
    SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE -> DefaultUsbTutorialSpecification(metaData, action)
    // These two types share GattBgMeterSpecification. Any type not listed here reaches the else
    // branch and throws NotImplementedError, so callers must pass only listed types.
    SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT,
    SyncDeviceType.BEURER_GL49,
    -> GattBgMeterSpecification(metaData, action)
    // add more devices here as we create their own specifications
    else -> throw NotImplementedError(
        "An operation is not implemented: [tutorialSpecification] Device not supported yet, need to match fensalor device type",
    )
}
