/*
 * Fills an instructions row of the request-sync list, putting the item's device name into a title
 * template and into an instructions text that is shown as formatted HTML.
 */
package com.garvelin.logbook.adapter.request_sync

import android.text.Html
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class RequestSyncListInstructionsViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

    private val title = view.findViewById<GarvelinTextView>(R.id.title)
    private val subtitle = view.findViewById<GarvelinTextView>(R.id.subtitle)

    fun bind(requestSyncItem: RequestSyncItem.Instructions) {
        // Both the title template and the device name are string resource ids, resolved with the
        // view's context before formatting.
        title.text = String.format(
            view.context.getString(R.string.request_sync_instructions_title),
            view.context.getString(requestSyncItem.deviceName)
        )

        // The instructions string is formatted with the device name first and then parsed as HTML,
        // so markup in that resource shows as styled text rather than literal tags.
        subtitle.text = Html.fromHtml(
            String.format(
                view.context.getString(requestSyncItem.instructions),
                view.context.getString(requestSyncItem.deviceName)
            ),
            Html.FROM_HTML_MODE_LEGACY
        )
    }
}
