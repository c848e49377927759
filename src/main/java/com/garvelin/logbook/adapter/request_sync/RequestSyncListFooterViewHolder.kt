/*
 * Binds the footer text about sync issues and makes the devices word in it a link that calls the
 * listener's onOpenDeviceList.
 */
package com.garvelin.logbook.adapter.request_sync

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.viewmodel.RequestSyncListener
import com.garvelin.util.StringUtility

class RequestSyncListFooterViewHolder(private val view: View, private val listener: RequestSyncListener) : RecyclerView.ViewHolder(view) {
    val footer: GarvelinTextView = view.findViewById(R.id.footer)

    fun bind(requestSyncItem: RequestSyncItem.Footer) {
        // The text is set again on each bind before the link is attached, since the span is placed
        // within this text.
        footer.text = view.context.getString(R.string.request_sync_device_sync_issues)
        val link = StringUtility.ClickableSpanWrapper(object : ClickableSpan() {
            override fun onClick(view: View) {
                listener.onOpenDeviceList()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The link uses the actionPrimary color and drops the underline, replacing the
                // default link style set by super.
                ds.color = ContextCompat.getColor(this@RequestSyncListFooterViewHolder.view.context, R.color.actionPrimary)
                ds.isUnderlineText = false
            }
        }, view.context.getString(R.string.devices))
        StringUtility.addClickableSpans(footer, link)
    }
}
