/*
 * Backs a list view that mixes brand divider headers with selectable device rows. A caller builds
 * DividerItem and DeviceItem entries and passes them to update. getView then inflates a header or
 * a device row for each entry, and a ViewHolder wires the device row. Ticking a row stores the
 * choice on its DeviceItem and reports it to the DeviceListItemListener.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.garvelin.data.models.device.DeviceList
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.ui.skin.Skinnable
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.library.utilities.readAndApplySkin
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.logbook.viewmodel.DeviceListItemListener
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.views.addRipple
import com.squareup.picasso.Picasso

class DeviceListAdapter(
    private val activity: AppCompatActivity,
    resource: Int,
    override var skin: Skin?,
    private val fromGoal: Boolean,
    private val deviceListItemListener: DeviceListItemListener,
    devices: List<DeviceList.Device>
) : ArrayAdapter<DeviceList.Device>(activity, resource, devices), Skinnable {

    /**
     * The rows actually shown. Only update fills this list.
     */
    private val items: MutableList<DeviceListItem> = mutableListOf()
    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    /**
     * The count comes from items, not from the devices given to the superclass, so it is zero
     * until update is called.
     */
    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        // Entries must be DividerItem or DeviceItem. A plain DeviceListItem has a null type, so it
        // falls through to the DeviceItem cast.
        return if (item.isDivider) {
            val dividerItem = item as DividerItem
            val headerView = inflater.inflate(R.layout.device_divider_item, parent, false)
            headerView.findViewById<GarvelinTextView>(R.id.brand_name_text).apply {
                text = dividerItem.dividerTitle
            }
            headerView
        } else {
            val deviceItem = item as DeviceItem
            val viewHolder = ViewHolder(skin, activity)

            // Inside these apply blocks, findViewById resolves against the freshly inflated row,
            // and the explicit label picks the adapter's context.
            inflater.inflate(R.layout.device_list_item, parent, false).apply {
                viewHolder.apply {
                    deviceImage = findViewById(R.id.device_image)
                    deviceName = findViewById(R.id.device_name_text)
                    deviceCheckbox = findViewById(R.id.device_checkbox)
                    rootLayout = findViewById(R.id.root_layout)
                    setup(this@DeviceListAdapter.context, deviceItem, fromGoal, deviceListItemListener)
                }
            }
        }
    }

    /**
     * Replaces every entry, then notifies the list so all rows are redrawn.
     */
    fun update(list: List<DeviceListItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Subclasses set type in init, and isDivider is derived from it on each read.
     */
    open class DeviceListItem {
        protected var type: DeviceListType? = null
        val isDivider: Boolean
            get() = type == DeviceListType.DIVIDER

        enum class DeviceListType {
            DIVIDER, DEVICE
        }
    }

    class DividerItem(var dividerTitle: String) : DeviceListItem() {
        init {
            type = DeviceListType.DIVIDER
        }
    }

    class DeviceItem(var device: DeviceList.Device) : DeviceListItem() {
        /**
         * Keeps the tick on the model, so a newly inflated row restores it in setup.
         */
        var selected: Boolean = false
        init {
            type = DeviceListType.DEVICE
        }

        /**
         * Resolves the device type by device name and loads that type's bundled icon.
         */
        fun getDeviceDrawable(context: Context): Drawable? {
            return ContextCompat.getDrawable(
                context,
                DeviceListManager.getByName(context, device.name).iconResourceId
            )
        }

    }

    override fun getSkinnableChildren(): List<Any> = emptyList()

    class ViewHolder(override var skin: Skin?, private val activity: AppCompatActivity) : Skinnable {
        lateinit var deviceName: GarvelinTextView
        lateinit var deviceImage: ImageView
        lateinit var deviceCheckbox: CheckBox
        lateinit var rootLayout: LinearLayout

        // Only the checkbox is skinned. The lateinit views must be assigned before this is called.
        override fun getSkinnableChildren(): List<Any> = listOf(deviceCheckbox)

        fun setup(ctx: Context, device: DeviceItem, fromGoal: Boolean, deviceListItemListener: DeviceListItemListener) = with(this) {
            deviceName.text = device.device.model
            // The state is restored before the change listener is attached, so setup itself does
            // not report a selection.
            deviceCheckbox.isChecked = device.selected
            val deviceType = DeviceListManager.getByName(ctx, device.device.name)
            // Cloud-connected v3 types load a remote icon with 6dp of left padding. If
            // getCloudIconUrl returns null, the image is left untouched.
            if (deviceType != SyncDeviceType.NO_METER && deviceType.isV3CloudConnection()) {

                DeviceListManager.getCloudIconUrl(ctx, deviceType)?.let {
                    deviceImage.setPadding(PixelUtility.dpToPixels(ctx.resources, 6), 0, 0, 0)
                    // Picasso loads the icon asynchronously and shows devices_button if the load
                    // fails.
                    Picasso.get()
                        .load(it)
                        .error(R.drawable.devices_button)
                        .into(deviceImage)

                }

            } else {
                deviceImage.setPadding(0, 0, 0, 0)
                deviceImage.setImageDrawable(device.getDeviceDrawable(ctx))
            }
            // Tapping anywhere on the row flips the checkbox, which in turn fires the listener set
            // below.
            rootLayout.setOnClickListener {
                deviceCheckbox.isChecked = !deviceCheckbox.isChecked
            }
            // Rows opened from a goal also get a ripple and are marked clickable.
            if (fromGoal) {
                rootLayout.addRipple()
                rootLayout.isClickable = true
            }

            // Updates the model first, so the listener sees the new selected value.
            deviceCheckbox.setOnCheckedChangeListener { _, isChecked ->
                device.selected = isChecked
                deviceListItemListener.onDeviceSelected(ctx, device)
            }
            // The skin is applied last, after the views are filled.
            readAndApplySkin(activity, skin)
        }

    }

}
