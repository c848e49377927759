/*
 * Single-action sealed type asking a device list screen to update its pages.
 */
package com.garvelin.logbook.model.activity.sync

sealed class DeviceListActivityAction {
    object UpdatePages : DeviceListActivityAction()
}
