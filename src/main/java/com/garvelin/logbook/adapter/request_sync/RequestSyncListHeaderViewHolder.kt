/*
 * Binds the header title and subtitle. Each fills its own format string with the device name
 * resolved from the item's string resource.
 */
package com.garvelin.logbook.adapter.request_sync

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class RequestSyncListHeaderViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    private val title: GarvelinTextView = view.findViewById(R.id.title)
    private val subtitle: GarvelinTextView = view.findViewById(R.id.subtitle)

    fun bind(requestSyncItem: RequestSyncItem.Header) {
        title.text = String.format(view.context.getString(R.string.request_sync_title), view.context.getString(requestSyncItem.deviceName))
        subtitle.text = String.format(view.context.getString(R.string.request_sync_daily_log_subtitle), view.context.getString(requestSyncItem.deviceName))
    }
}
