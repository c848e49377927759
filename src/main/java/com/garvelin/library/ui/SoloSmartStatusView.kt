/*
 * Shows a device's status as labelled rows: associated pen, last sync, serial number and software
 * revision. The views are looked up once at construction. setData fills them from a
 * SoloSmartStatusData value and then shows or hides the pen and software revision rows, with their
 * labels and dividers, depending on whether a pen is present.
 */
package com.garvelin.library.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.garvelin.library.R

class SoloSmartStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private lateinit var associatedPen: GarvelinTextView
    private lateinit var associatedPenLabel: GarvelinTextView
    private lateinit var associatedPenDivider: View
    private lateinit var lastSync: GarvelinTextView
    private lateinit var serialNumber: GarvelinSingleLineTextView
    private lateinit var softwareRevision: GarvelinTextView
    private lateinit var softwareRevisionLabel: GarvelinTextView
    private lateinit var softwareRevisionDivider: View

    init {
        initView(context)
    }

    private fun initView(context: Context) {
        // The layout is attached to this view, so the lookups below search its children. Each id
        // must exist there with a compatible view type, or construction fails.
        LayoutInflater.from(context).inflate(R.layout.solosmart_status_view, this, true)

        associatedPen = findViewById(R.id.associatedPenContent)
        associatedPenLabel = findViewById(R.id.associatedPenLabel)
        // The divider ids are generic: horizontalLine belongs to the pen row, and
        // fourthHorizontalLine to the software revision row.
        associatedPenDivider = findViewById(R.id.horizontalLine)
        lastSync = findViewById(R.id.lastSyncContent)
        serialNumber = findViewById(R.id.serialNumberContent)
        softwareRevision = findViewById(R.id.softwareRevisionContent)
        softwareRevisionLabel = findViewById(R.id.softwareRevisionLabel)
        softwareRevisionDivider = findViewById(R.id.fourthHorizontalLine)
    }

    data class SoloSmartStatusData(
        val associatedPen: String?,
        val lastSync: String,
        val serialNumber: String,
        val softwareRevision: String?
    )

    /**
     * Null fields leave the previous text in place. Visibility is set on every call, so rows
     * hidden by one call are shown again by later calls that supply a pen.
     */
    fun setData(data: SoloSmartStatusData) {
        data.associatedPen?.let {
            associatedPen.text = it
        }
        lastSync.text = data.lastSync
        serialNumber.text = data.serialNumber
        data.softwareRevision?.let {
            softwareRevision.text = it
        }

        // Without an associated pen, the pen and software revision rows are hidden
        val rowVisibility = if (data.associatedPen == null) View.GONE else View.VISIBLE
        associatedPen.visibility = rowVisibility
        associatedPenLabel.visibility = rowVisibility
        associatedPenDivider.visibility = rowVisibility
        softwareRevision.visibility = rowVisibility
        softwareRevisionLabel.visibility = rowVisibility
        softwareRevisionDivider.visibility = rowVisibility
    }

}
