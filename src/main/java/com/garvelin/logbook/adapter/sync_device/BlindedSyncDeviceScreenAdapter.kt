/*
 * Binds rows of the sync device list for the blinded layout by overriding the base adapter's
 * hooks. bindViewHolder looks up each inflated row's views once into a CroSyncDeviceScreenHolder.
 * bindAdditionalDeviceView and bindDeviceView then set up that holder for either the add-device
 * row or a stored device row, each calling the base version first. Both set the visibility of the
 * same six views, so whichever kind is bound last fully decides what those views show.
 */
package com.garvelin.logbook.adapter.sync_device

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.TransportType
import com.squareup.picasso.Picasso

class BlindedSyncDeviceScreenAdapter(
    context: Context,
    devices: List<SyncDeviceAdapterListItem>,
    onDeviceAction: (SyncDeviceScreenAdapter.SyncDeviceScreenAdapterAction) -> Unit
) : SyncDeviceScreenAdapter<BlindedSyncDeviceScreenAdapter.CroSyncDeviceScreenHolder>(context, devices, onDeviceAction) {

    override fun getViewHolder(): CroSyncDeviceScreenHolder {
        return CroSyncDeviceScreenHolder()
    }

    override fun getView(parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.blinded_sync_device_item, parent, false)
    }

    /**
     * The base lookup runs first, then the subclass views are filled in, before the holder is
     * attached to the view as its tag.
     */
    override fun bindViewHolder(holder: CroSyncDeviceScreenHolder, view: View) {
        super.bindViewHolder(holder, view)

        holder.deviceImage = view.findViewById(R.id.device_image)
        holder.addDeviceImage = view.findViewById(R.id.add_device_image)
        holder.deviceName = view.findViewById(R.id.device_name)
        holder.actionText = view.findViewById(R.id.action_text)
        holder.syncButton = view.findViewById(R.id.sync_button)
        holder.addDeviceButton = view.findViewById(R.id.add_device_button)
        holder.menuItem = view.findViewById(R.id.device_menu)
        holder.lastSyncText = view.findViewById(R.id.last_sync_text)

        view.tag = holder
    }

    override fun bindAdditionalDeviceView(holder: CroSyncDeviceScreenHolder) {
        super.bindAdditionalDeviceView(holder)

        holder.deviceName?.text = context.getString(R.string.additional_device)

        holder.deviceImage?.visibility = View.GONE
        holder.addDeviceImage?.visibility = View.VISIBLE

        // INVISIBLE rather than GONE keeps the sync button's space in the layout, so the
        // add-device button can take its place without the row shifting.
        holder.syncButton?.visibility = View.INVISIBLE

        holder.addDeviceButton?.visibility = View.VISIBLE

        holder.menuItem?.visibility = View.GONE

        holder.lastSyncText?.visibility = View.GONE
    }

    override fun bindDeviceView(
        holder: CroSyncDeviceScreenHolder,
        item: SyncDeviceAdapterListItem.DeviceView,
        position: Int
    ) {
        super.bindDeviceView(holder, item, position)
        val sync = item.device
        val storedDeviceType = sync.storedSyncDeviceType
        val syncDevice = storedDeviceType.syncDeviceType
        // The brand and model are resolved here even when the device type is null, because the
        // name branch below uses them in both cases.
        val brandModelPair = DeviceListManager.brandModelPairFrom(syncDevice, context)
        val lastSync = sync.lastSyncTimestamp

        holder.deviceImage?.visibility = View.VISIBLE
        holder.addDeviceImage?.visibility = View.GONE

        holder.syncButton?.visibility = View.VISIBLE

        holder.addDeviceButton?.visibility = View.INVISIBLE

        holder.menuItem?.visibility = View.VISIBLE

        holder.lastSyncText?.visibility = View.VISIBLE

        if (lastSync != null) {
            val stringDate = LocalizedDateUtil.formatDateShortMonthLocalized(sync.lastSyncTimestampAsDate)
            holder.lastSyncText?.visibility = View.VISIBLE
            holder.lastSyncText?.text = context.getString(
                R.string.last_sync_timestamp_format,
                context.getString(R.string.last_sync),
                stringDate
            )
        } else {
            holder.lastSyncText?.visibility = View.GONE
        }

        // Cloud and Validic devices show only the model, while other devices show brand then model
        // with one space, for example brand B and model M give "B M".
        if (syncDevice?.transportType == TransportType.VALIDIC || syncDevice?.transportType == TransportType.CLOUD) {
            holder.deviceName?.text = brandModelPair.model
        } else {
            holder.deviceName?.text = String.format("%s %s", brandModelPair.brand, brandModelPair.model)
        }

        holder.actionText?.text = getConnectionString(item.connectivityData.connectivityLabel)

        // The colour is chosen by comparing the text just displayed with the localized "active"
        // string. A match gets the secondary colour, and any other label gets the action colour.
        if (holder.actionText?.text.toString() == context.getString(R.string.active)) {
            holder.actionText?.setTextColor(ContextCompat.getColor(context, R.color.onSurfaceSecondary))
        } else {
            holder.actionText?.setTextColor(ContextCompat.getColor(context, R.color.actionPrimary))
        }

        // Falls back to resource id 0 when the device type is null. The icon load the base bind
        // started for this view is cancelled first, so it cannot replace the large asset later.
        holder.deviceImage?.let { Picasso.get().cancelRequest(it) }
        holder.deviceImage?.setImageResource(syncDevice?.largeAssetResourceId ?: 0)

        holder.menuItem?.setOnClickListener {
            // The listener captures the device type and item from this bind, and each rebind
            // replaces it, so a tap always acts on the item currently shown.
            initiatePopupMenu(it, storedDeviceType, item)
        }
    }

    /**
     * Adds three views to the base holder. They stay null until bindViewHolder looks them up,
     * which is why every use goes through a safe call.
     */
    class CroSyncDeviceScreenHolder : SyncDeviceScreenAdapter.SyncDeviceScreenHolder() {
        var addDeviceImage: ImageView? = null
        var syncButton: GarvelinTextView? = null
        var addDeviceButton: GarvelinTextView? = null
    }
}
