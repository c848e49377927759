/*
 * Callback interface whose single method asks the implementer to open the device list.
 */
package com.garvelin.logbook.viewmodel

interface RequestSyncListener {
    fun onOpenDeviceList()

}
