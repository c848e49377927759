/*
 * Fills the rows of a list of sync devices through Android's BaseAdapter. Each item is either an
 * AdditionalDevice entry or a DeviceView. getView inflates a row or reuses a recycled one, keeping
 * the holder in the row's tag, and updateHolder then fills the row for that item's kind.
 * Subclasses can supply their own holder type VH, layout and binding by overriding the protected
 * open hooks. Each device row's overflow menu either reports a remove or disconnect action through
 * onDeviceAction or starts the syncing tutorial on SyncSplashActivity. The fragment swaps the
 * whole list through onUpdateDevices.
 */
package com.garvelin.logbook.adapter.sync_device

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.PopupMenu

import androidx.core.content.ContextCompat

import app.preferences.AppPreferences

import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.enums.ConnectedStatus
import com.garvelin.library.enums.ConnectionString
import com.garvelin.library.models.SyncDeviceListModel
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.fragment.SyncSplashFragment
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import com.squareup.picasso.Picasso

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The default getViewHolder returns a plain SyncDeviceScreenHolder through an unchecked cast, so a
 * subclass that picks a narrower VH must also override getViewHolder.
 */
open class SyncDeviceScreenAdapter<VH : SyncDeviceScreenAdapter.SyncDeviceScreenHolder>(
        protected val context: Context,
        items: List<SyncDeviceAdapterListItem>,
        private val onDeviceAction: (SyncDeviceScreenAdapterAction) -> Unit,
): BaseAdapter(), SyncSplashFragment.SyncDeviceAdapterListItemProvider, SyncSplashFragment.OnUpdateDeviceListListener, KoinComponent {

    /**
     * Replaced as a whole by onUpdateDevices; getCount, getItem, updateHolder and
     * getStoredSyncDeviceType all read the current list on each call.
     */
    protected var items = items
    private val logger = Logging.getLoggerForThisClass()

    protected val layoutInflater = LayoutInflater.from(context)

    private val cloudConnectionsApi: CloudConnectionsApi by inject()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View
        val holder: VH

        // Reusing a recycled row depends on bindViewHolder having stored the holder in view.tag
        // when that row was first created.
        if (convertView == null) {
            view = getView(parent)
            holder = getViewHolder()
            bindViewHolder(holder, view)
        } else {
            view = convertView
            @Suppress("UNCHECKED_CAST")
            holder = convertView.tag as VH
        }

        // Runs for new and recycled rows alike, so binders must set every field both ways, as
        // lastSyncText visibility is set to VISIBLE or GONE.
        updateHolder(position, holder)
        return view
    }

    protected open fun updateHolder(position: Int, holder: VH) {
        when (val item = items[position]) {
            SyncDeviceAdapterListItem.AdditionalDevice -> bindAdditionalDeviceView(holder)
            is SyncDeviceAdapterListItem.DeviceView -> bindDeviceView(holder, item, position)
        }
    }

    /**
     * Does nothing by default, so AdditionalDevice rows stay as inflated unless a subclass
     * overrides this.
     */
    protected open fun bindAdditionalDeviceView(holder: VH) {

    }

    protected open fun bindDeviceView(holder: VH, item: SyncDeviceAdapterListItem.DeviceView, position: Int) {
        val device = item.device

        val syncDeviceType = device.storedSyncDeviceType.syncDeviceType

        val brandModelPair = DeviceListManager.brandModelPairFrom(
                syncDeviceType,
                context
        )

        // V3 cloud connections other than HEDIA_CLOUD take the latest cloud transfer attempt kept
        // by DeviceListManager; every other device uses its own lastSyncTimestamp.
        val lastTimestamp = if (syncDeviceType?.isV3CloudConnection() == true && syncDeviceType!= SyncDeviceType.HEDIA_CLOUD) {
            DeviceListManager.getLatestCloudTransferAttemptTimestamp(context, syncDeviceType)
        } else device.lastSyncTimestamp

        // Show the last sync information if we have it
        if (lastTimestamp != null) {
            // On the V3 branch, including HEDIA_CLOUD, the timestamp must be an ISO 8601 GMT
            // string, because the !! throws if parsing gives null.
            val date = if (syncDeviceType?.isV3CloudConnection() == true) {
                val date = DateUtil.parseDateFromISO8601GmtString(lastTimestamp)!!
                LocalizedDateUtil.formatDateShortMonthLocalized(date)
            } else {
                // Formats the device's own date value and does not parse lastTimestamp.
                LocalizedDateUtil.formatDateShortMonthLocalized(device.lastSyncTimestampAsDate)
            }
            holder.lastSyncText?.visibility = View.VISIBLE
            holder.lastSyncText?.text = context.getString(
                    R.string.last_sync_timestamp_format,
                    context.getString(R.string.last_sync),
                    date
            )
        } else {
            holder.lastSyncText?.visibility = View.GONE
        }

        // Populate device name and properties
        val brand = brandModelPair.brand
        val model = brandModelPair.model
        // VALIDIC and CLOUD rows show only the model. Other rows show brand, a space, then model,
        // so brand "A" and model "B" give "A B".
        if (syncDeviceType?.transportType == TransportType.VALIDIC || syncDeviceType?.transportType == TransportType.CLOUD) {
            holder.deviceName?.text = model
        } else {
            holder.deviceName?.text = String.format("%s %s", brand, model)
        }
        holder.actionText?.text = getConnectionString(item.connectivityData.connectivityLabel)

        // The color is chosen by comparing the shown label with the localized "active" string.
        // Only the ACTIVE label gets onSurfaceSecondary; all other labels get actionPrimary.
        if (holder.actionText?.text.toString() == context.getString(R.string.active)) {
            holder.actionText?.setTextColor(ContextCompat.getColor(context, R.color.onSurfaceSecondary))
        } else {
            holder.actionText?.setTextColor(ContextCompat.getColor(context, R.color.actionPrimary))
        }

        // Same condition as the timestamp choice above: these cloud connections load a remote icon
        // URL, and nothing is loaded when getCloudIconUrl returns null.
        if (syncDeviceType?.isV3CloudConnection() == true && syncDeviceType!= SyncDeviceType.HEDIA_CLOUD) {

            DeviceListManager.getCloudIconUrl(context, syncDeviceType)?.let { iconURL ->
                Picasso.get().load(iconURL).error(R.drawable.blank_box_white)
                        .into(holder.deviceImage)
            }
        } else {
            // Use the deviceType icon to get the correct icon
            holder.deviceImage?.let {
                // A null device type, or a failed load, falls back to the blank box drawable.
                Picasso.get().load(syncDeviceType?.iconResourceId ?: R.drawable.blank_box_white).error(R.drawable.blank_box_white)
                        .into(it)
            }
        }

        // The listener is set again on every bind, so a recycled row opens the menu for its
        // current item.
        holder.menuItem?.setOnClickListener { view ->
            initiatePopupMenu(view, item.device.storedSyncDeviceType, item)
        }
    }

    /**
     * Holder fields are nullable, so a subclass layout without one of these ids gives null and the
     * ?. uses skip it.
     */
    protected open fun bindViewHolder(holder: VH, view: View) {
        holder.deviceImage = view.findViewById(R.id.device_image)
        holder.deviceName = view.findViewById(R.id.device_name)
        holder.actionText = view.findViewById(R.id.action_text)
        holder.menuItem = view.findViewById(R.id.device_menu)
        holder.lastSyncText = view.findViewById(R.id.last_sync_text)
        view.tag = holder
    }

    protected open fun getView(parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.sync_device_item, parent, false)
    }

    protected open fun getViewHolder(): VH {
        @Suppress("UNCHECKED_CAST")
        return SyncDeviceScreenHolder() as VH
    }

    /**
     * An exhaustive when over ConnectionString maps each value to its display string.
     */
    protected fun getConnectionString(connectionString: ConnectionString): String {
        return when (connectionString) {
            ConnectionString.READY -> context.getString(R.string.ready)
            ConnectionString.ACTIVE -> context.getString(R.string.active)
            ConnectionString.SET_UP -> context.getString(R.string.set_up)
            ConnectionString.SYNC -> context.getString(R.string.sync_devices_text)
            ConnectionString.PENDING -> context.getString(R.string.pending)
        }
    }

    protected fun initiatePopupMenu(view: View, storedSyncDeviceType: StoredSyncDeviceType, deviceViewModel: SyncDeviceAdapterListItem.DeviceView) {
        // The clicked view is the device_menu view, and findViewById also matches the view itself,
        // so the popup anchors to that button.
        val menu = PopupMenu(context, view.findViewById(R.id.device_menu))
        menu.menuInflater.inflate(R.menu.sync_device_item_menu, menu.menu)
        // Setup popup menu
        val disconnectMenuItem = menu.menu.findItem(R.id.disconnect_device_item)
        // if it's a connected CLOUD device, we want to support disconnect instead of remove
        val removeMenuItem = menu.menu.findItem(R.id.delete_device_item)
        val viewSyncingMenuItem = menu.menu.findItem(R.id.view_syncing_tutorial)
        val syncDeviceType: SyncDeviceType? = storedSyncDeviceType.syncDeviceType
        // Only a connected CLOUD device that is not SMART_METER_IGLUCOSE offers disconnect; every
        // other case offers remove.
        if ((syncDeviceType?.transportType == TransportType.CLOUD) &&
            (deviceViewModel.connectivityData.connectedStatus == ConnectedStatus.CONNECTED) && storedSyncDeviceType.syncDeviceType != SyncDeviceType.SMART_METER_IGLUCOSE
        ) {
            disconnectMenuItem.isVisible = true
            removeMenuItem.isVisible = false
        } else {
            // otherwise the disconnect should be hidden, and the delete should be shown
            disconnectMenuItem.isVisible = false
            removeMenuItem.isVisible = true
        }

        // The tutorial entry is visible only when the preference says the tutorial is not to be
        // shown automatically.
        viewSyncingMenuItem.isVisible = !AppPreferences.doShowTutorialForDevice(context, storedSyncDeviceType.syncDeviceType)

        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.delete_device_item -> this.onDeviceAction(SyncDeviceScreenAdapterAction.RemoveDevice(deviceViewModel))
                R.id.disconnect_device_item -> onDeviceAction(
                    SyncDeviceScreenAdapterAction.CloudDisconnect(
                        storedSyncDeviceType
                    )
                )
                // Saves the tutorial preference for this type before starting the sync. The val
                // context is smart-cast, so syncDevice runs only when the adapter was built with a
                // SyncSplashActivity.
                R.id.view_syncing_tutorial -> {
                    // update the preference for when we want to show the tutorial
                    AppPreferences.setTutorialPreference(this.context, storedSyncDeviceType.syncDeviceType!!.uniqueName, true)

                    if (this.context is SyncSplashActivity) {
                        this.context.syncDevice(storedSyncDeviceType)
                    }
                }
            }
            // The listener returns false for every item, including the ones it handled.
            false
        }
        menu.show()
    }

    /**
     * Delivered to onDeviceAction so the host performs the removal or disconnect; the adapter's
     * list stays unchanged here.
     */
    sealed class SyncDeviceScreenAdapterAction {
        class RemoveDevice(val deviceView: SyncDeviceAdapterListItem.DeviceView): SyncDeviceScreenAdapterAction()
        class CloudDisconnect(val storedSyncDeviceType: StoredSyncDeviceType): SyncDeviceScreenAdapterAction()
    }

    /**
     * Subclasses can extend this with fields for their own layouts and pair it with a matching
     * getViewHolder.
     */
    open class SyncDeviceScreenHolder {
        var deviceName: GarvelinTextView? = null
        var actionText: GarvelinTextView? = null
        var deviceImage: ImageView? = null
        var menuItem: View? = null
        var lastSyncText: GarvelinTextView? = null
    }

    override fun getCount() = items.size
    override fun getItem(position: Int): Any = items[position]
    /**
     * The id is the row position, so it names a different device once the list is reordered or
     * replaced.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * A DeviceView comes back as a new DeviceView whose StoredSyncDeviceType is rebuilt with the
     * given context and the same type and guid; the timestamp, connectivity, error and device data
     * are passed through unchanged. AdditionalDevice comes back as the same object.
     */
    override fun getStoredSyncDeviceType(context: Context?, position: Int): SyncDeviceAdapterListItem {
        return when (val item = items[position]) {
            SyncDeviceAdapterListItem.AdditionalDevice -> SyncDeviceAdapterListItem.AdditionalDevice
            is SyncDeviceAdapterListItem.DeviceView -> {
                SyncDeviceAdapterListItem.DeviceView(
                        device = SyncDeviceListModel(
                                StoredSyncDeviceType(
                                        context,
                                        item.device.storedSyncDeviceType.syncDeviceType,
                                        item.device.storedSyncDeviceType.guid
                                ),
                                item.device.lastSyncTimestamp
                        ),
                        connectivityData = item.connectivityData,
                        bleCommunicationError = item.bleCommunicationError,
                        fensalorDeviceData = item.fensalorDeviceData,
                )
            }
        }
    }

    /**
     * Only swaps the list; rows on screen keep their content until the list view asks for views
     * again.
     */
    override fun onUpdateDevices(devices: List<SyncDeviceAdapterListItem>) {
        this.items = devices
    }
}
