/*
 * Picks where a cloud-connection flow starts: an already connected device type jumps straight to
 * "cloudConnectionSuccess", and any other type enters at the caller's destination.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import flow.EntryNodeProvider
import flow.Flow

class CloudConnectionFlowEntryRelay(private val destination: String, var syncDeviceType: SyncDeviceType) :
    EntryNodeProvider {

    /**
     * Flow and bundle are not read, and syncDeviceType is a var, so the result follows its value
     * at call time.
     */
    override fun getEntryNode(context: Context, flow: Flow, bundle: Bundle?): String {
        return if (DeviceListManager.isCloudConnected(context, syncDeviceType)) {
            "cloudConnectionSuccess"
        } else {
            destination
        }
    }
}
