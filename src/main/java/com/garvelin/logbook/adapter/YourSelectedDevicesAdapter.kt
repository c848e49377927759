/*
 * Binds a fixed list of devices to RecyclerView rows, each showing the device's model text and an
 * icon. Rows are inflated from one layout, ViewHolder looks up their image and text views once,
 * and onBindViewHolder fills them for each position. The list passed in supplies both the row
 * count and the data.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.garvelin.data.models.device.DeviceList
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R

class YourSelectedDevicesAdapter(private val context: Context, private val deviceList: List<DeviceList.Device>) : RecyclerView.Adapter<YourSelectedDevicesAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: YourSelectedDevicesAdapter.ViewHolder, position: Int) {
        holder.deviceName.text = deviceList[position].model
        // The icon comes from the record that DeviceListManager returns for the device's name,
        // looked up again on every bind.
        holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(context,
                DeviceListManager.getByName(context, deviceList[position].name).iconResourceId))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.row_your_selected_devices, parent, false)
        return ViewHolder(v)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val deviceImage: ImageView = v.findViewById(R.id.device_image)
        val deviceName: GarvelinTextView = v.findViewById(R.id.device_name)
    }
}
