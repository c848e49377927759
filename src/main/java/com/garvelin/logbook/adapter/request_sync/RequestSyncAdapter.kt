/*
 * Shows the request sync screen as a list of header, device, instructions and footer rows. Each
 * row's type comes from the viewType of its RequestSyncItem, which sets the layout and holder
 * built for it. update replaces the whole list. getItemCount, getItemViewType and onBindViewHolder
 * all read that same list, so an item's viewType must match its subclass or the cast in
 * onBindViewHolder fails. Only footer holders get the listener.
 */
package com.garvelin.logbook.adapter.request_sync

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.logbook.R
import com.garvelin.logbook.viewmodel.RequestSyncListener

class RequestSyncAdapter(private val listener: RequestSyncListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {

        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_DEVICE = 1
        const val VIEW_TYPE_INSTRUCTIONS = 2
        const val VIEW_TYPE_FOOTER = 3
    }

    private val data = ArrayList<RequestSyncItem>()

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The type comes from the item itself, so a Device at position 3 returns 1 and
     * onCreateViewHolder inflates the device layout for that slot.
     */
    override fun getItemViewType(position: Int): Int {
        return data[position].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        VIEW_TYPE_HEADER -> {
            RequestSyncListHeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.request_sync_list_header, parent, false))
        }
        VIEW_TYPE_DEVICE -> {
            RequestSyncListDeviceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.request_sync_list_item, parent, false))
        }
        VIEW_TYPE_INSTRUCTIONS -> {
            RequestSyncListInstructionsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.request_sync_list_instructions, parent, false))
        }
        VIEW_TYPE_FOOTER -> {
            RequestSyncListFooterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.request_sync_list_footer, parent, false), listener)
        }
        else -> {
            // Any value other than the four constants throws IllegalStateException.
            error("Unsupported view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = data[position]
        // The when covers every sealed subclass. Each cast relies on the holder having been built
        // from the same item's viewType, or it throws ClassCastException.
        when (item) {
            is RequestSyncItem.Header -> {
                (holder as RequestSyncListHeaderViewHolder).bind(item)
            }
            is RequestSyncItem.Device -> {
                (holder as RequestSyncListDeviceViewHolder).bind(item)
            }
            is RequestSyncItem.Instructions -> {
                (holder as RequestSyncListInstructionsViewHolder).bind(item)
            }
            is RequestSyncItem.Footer -> {
                (holder as RequestSyncListFooterViewHolder).bind(item)
            }
        }
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list
     * appear only after another update. notifyDataSetChanged then rebinds every visible row, with
     * no item animations.
     */
    fun update(list: List<RequestSyncItem>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }
}
