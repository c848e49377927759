/*
 * Null-safe test for either Contour Next One variant; a null receiver gives false.
 */
package com.garvelin.syncdevicetypes

fun SyncDeviceType?.isContourNextOne() =
    this == SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE || this == SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT
