/*
 * Binds each sync-device row of the redesigned device list, choosing which of serial number, pen
 * type, connection status, last-sync message and action text are visible and what the action text
 * says. The base SyncDeviceScreenAdapter supplies the flow: getViewHolder makes an empty holder,
 * bindViewHolder fills its view references from the inflated layout, and bindDeviceView applies
 * one item's state. Inside bindDeviceView, later checks overwrite earlier ones, so the CamAPS FX
 * and Hedia cloud rules take precedence over the transport-based action choice.
 */
package com.garvelin.logbook.adapter.redesign

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.garvelin.library.enums.ConnectedStatus
import com.garvelin.library.ui.ConnectedStatusView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.doesUseBluetooth
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.logbook.adapter.sync_device.SyncDeviceAdapterListItem
import com.garvelin.logbook.adapter.sync_device.SyncDeviceScreenAdapter
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType

class RedesignSyncDeviceScreenAdapter(
    context: Context,
    devices: List<SyncDeviceAdapterListItem>,
    onDeviceAction: (SyncDeviceScreenAdapter.SyncDeviceScreenAdapterAction) -> Unit,
) : SyncDeviceScreenAdapter<RedesignSyncDeviceScreenAdapter.RedesignSyncDeviceScreenHolder>(context, devices, onDeviceAction) {

    override fun getView(parent: ViewGroup): View {
        // With attachToRoot false the row is returned unattached; the parent only supplies layout
        // parameters.
        return layoutInflater.inflate(R.layout.view_sync_device_item, parent, false)
    }

    override fun bindDeviceView(holder: RedesignSyncDeviceScreenHolder, item: SyncDeviceAdapterListItem.DeviceView, position: Int) {
        // The base binding runs first, so every text and visibility change below overrides
        // whatever it set on shared views such as actionText.
        super.bindDeviceView(holder, item, position)

        val device = item.device
        val syncDevice = device.storedSyncDeviceType.syncDeviceType
        // A null device type yields false, and a missing guid is passed as an empty string.
        val doesUseBluetooth = syncDevice?.doesUseBluetooth(context, device.storedSyncDeviceType.guid.orEmpty()) == true
        val showCloudButton = syncDevice?.transportType == TransportType.CLOUD
        val showValidicButton = syncDevice?.transportType == TransportType.VALIDIC
        val serialNumber = device.storedSyncDeviceType.serialNumber.orEmpty()
        val connectedStatus = item.connectivityData.connectedStatus
        val bleCommunicationError = item.bleCommunicationError
        val fensalorDeviceData = item.fensalorDeviceData

        // Show a sync failure message when there is a BLE communication error
        bleCommunicationError?.let {
            // The elvis branch runs only when there is no error, so the failure message is hidden
            // whenever the error is absent.
            holder.setLastSyncInfo(context.getString(R.string.last_dose_sync_failed))
        } ?: holder.hideLastSyncInfo()


        // Set things we know for sure
        holder.serialNumber?.apply {
            if (serialNumber.isNotBlank()) {
                // Only SoloSmart serials go through the placeholder string; every other type shows
                // the raw serial.
                text = when (syncDevice) {
                    SyncDeviceType.SANOFI_SOLOSMART ->
                        context.getString(R.string.serial_plus_placeholder, serialNumber)

                    else -> serialNumber
                }
                isVisible = true
            } else {
                // A blank or whitespace-only serial hides the field instead of showing empty text.
                isVisible = false
            }
        }
        holder.penType?.let {
            // fensalorDeviceData is smart-cast to non-null by this check, which the next line
            // relies on.
            if (fensalorDeviceData?.penType != null) {
                it.text = fensalorDeviceData.penType
                it.isVisible = true
            } else {
                it.isVisible = false
            }
        }
        holder.connectedStatus?.apply {
            // The status view is always shown here; the non-Bluetooth fallback and the CamAPS FX
            // rule may hide it again.
            setStatus(connectedStatus)
            show()
        }

        // Determine if the action button should be shown and set its action text
        if (doesUseBluetooth) {
            if (syncDevice == SyncDeviceType.SANOFI_SOLOSMART && (connectedStatus == ConnectedStatus.CONNECTED || connectedStatus == ConnectedStatus.STANDBY)) {
                holder.actionText?.setText(R.string.settings)
                holder.showActionButton()
            } else if (syncDevice == SyncDeviceType.SANOFI_SOLOSMART && connectedStatus == ConnectedStatus.DISCONNECTED) {
                // A disconnected SoloSmart whose pen type is already known offers Settings;
                // without a pen type it offers Connect.
                if (fensalorDeviceData?.penType != null) {
                    holder.actionText?.setText(R.string.settings)
                } else holder.actionText?.setText(R.string.ble_connect)
                holder.showActionButton()
            } else if (connectedStatus == ConnectedStatus.DISCONNECTED || connectedStatus == ConnectedStatus.NOT_PAIRED) {
                holder.actionText?.setText(R.string.ble_connect)
                holder.showActionButton()
            } else if (connectedStatus == ConnectedStatus.RECALLED) {
                holder.actionText?.setText(R.string.device_learn_more)
                holder.showActionButton()
            } else if (bleCommunicationError != null) {
                holder.actionText?.setText(R.string.sync_device)
                holder.showActionButton()
            } else {
                holder.hideActionButton()
            }
        } else if (showCloudButton) {
            // The Connect text is set even when the status then hides the button, so it is ready
            // when the button is shown.
            holder.actionText?.setText(R.string.ble_connect)
            when (connectedStatus) {
                ConnectedStatus.CONNECTED -> holder.hideActionButton()
                ConnectedStatus.PENDING -> {
                    // While a cloud link is PENDING, the serial and the base holder's lastSyncText
                    // are hidden along with the button.
                    holder.serialNumber?.isVisible = false
                    holder.lastSyncText?.isVisible = false
                    holder.hideActionButton()
                }
                else -> holder.showActionButton()
            }
        } else if (showValidicButton) {
            holder.actionText?.setText(R.string.ble_connect)
            when (connectedStatus) {
                ConnectedStatus.DISCONNECTED -> holder.showActionButton()
                ConnectedStatus.NOT_PAIRED -> holder.showActionButton()
                else -> holder.hideActionButton()
            }
        } else {
            // Devices with neither Bluetooth, cloud nor Validic transport hide the status view and
            // always offer a sync action.
            holder.connectedStatus?.hide()
            holder.actionText?.setText(R.string.sync_device)
            holder.showActionButton()
        }

        // Applied after the transport branches, so CamAPS FX rows never show serial, action or
        // status, whatever was chosen above.
        if (syncDevice == SyncDeviceType.CAMDIAB_CAMAPS_FX) {
            holder.serialNumber?.isVisible = false
            holder.hideActionButton()
            holder.connectedStatus?.isVisible = false
        }

        if (syncDevice == SyncDeviceType.HEDIA_CLOUD) {
            if (DeviceListManager.isCloudConnected(context, syncDevice)) {
                holder.menuItem?.isVisible = false
                holder.serialNumber?.isVisible = false
            } else {
                holder.menuItem?.isVisible = true
                holder.serialNumber?.isVisible = false
                // When the Hedia cloud is not connected, the action text is forced visible with
                // Learn more, overriding any earlier hide.
                holder.actionText?.isVisible = true
                holder.actionText?.setText(R.string.device_learn_more)
            }
        }

        // The colour is applied on every bind, whichever branch set the text.
        holder.actionText?.setTextColor(
            ContextCompat.getColor(context, R.color.actionPrimary)
        )
    }

    override fun bindViewHolder(holder: RedesignSyncDeviceScreenHolder, view: View) {
        super.bindViewHolder(holder, view)
        // Each lookup is nullable in use, so a layout missing one of these ids leaves that field
        // null and its updates are skipped.
        holder.connectedStatus = view.findViewById(R.id.connectedStatus)
        holder.serialNumber = view.findViewById(R.id.serialNumberText)
        holder.lastSyncInfo = view.findViewById(R.id.lastSyncInfoText)
        holder.penType = view.findViewById(R.id.penType)
    }

    override fun getViewHolder(): RedesignSyncDeviceScreenHolder {
        return RedesignSyncDeviceScreenHolder()
    }

    /**
     * Adds the redesigned row's views to the base holder; every helper is null-safe and does
     * nothing when its view is absent.
     */
    class RedesignSyncDeviceScreenHolder : SyncDeviceScreenAdapter.SyncDeviceScreenHolder() {
        var connectedStatus: ConnectedStatusView? = null
        var serialNumber: GarvelinTextView? = null
        var lastSyncInfo: GarvelinTextView? = null
        var penType: GarvelinTextView? = null

        fun hideActionButton() {
            actionText?.isVisible = false
        }

        fun showActionButton() {
            actionText?.isVisible = true
        }

        fun hideLastSyncInfo() {
            lastSyncInfo?.isVisible = false
        }

        fun setLastSyncInfo(text: String) {
            lastSyncInfo?.text = text
            lastSyncInfo?.isVisible = true
        }
    }
}
