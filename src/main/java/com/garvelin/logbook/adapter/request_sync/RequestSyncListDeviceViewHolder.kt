/*
 * Binds one device row. The first line names the device and its serial number, with the serial
 * shown in bold. The second line shows the sync state.
 */
package com.garvelin.logbook.adapter.request_sync

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.util.StringUtility

class RequestSyncListDeviceViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private val deviceId: GarvelinTextView = view.findViewById(R.id.deviceId)
    private val lastSynced: GarvelinTextView = view.findViewById(R.id.lastSynced)

    fun bind(requestSyncItem: RequestSyncItem.Device) {
        // The format string gets the device name and then the serial. The serial is passed again
        // as the part of the text to make bold.
        deviceId.text = StringUtility.makeSectionOfTextBold(String.format(view.context.getString(R.string.request_sync_device_id), view.context.getString(requestSyncItem.deviceName), requestSyncItem.serialNumber), requestSyncItem.serialNumber)
        // The when covers every sealed state. A RequestSyncDate shows its time text unchanged, so
        // any formatting happens before the item is built.
        when (requestSyncItem.lastSync) {
            is RequestSyncDeviceLastSync.RequestSyncDate -> {
                lastSynced.text = requestSyncItem.lastSync.time
            }
            is RequestSyncDeviceLastSync.Synced -> {
                lastSynced.text = view.context.getString(R.string.synced)
            }
            is RequestSyncDeviceLastSync.Syncing -> {
                lastSynced.text = view.context.getString(R.string.syncing)
            }
        }
    }
}
