/*
 * Holds nullable references to one list row's views, so a row's subviews are looked up once and
 * reused. Every field starts null until assigned.
 */
package com.garvelin.logbook.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.garvelin.library.ui.GarvelinTextView

class HypoViewHolder {
    var sectionHeader: GarvelinTextView? = null
    var imgHypoReadings: ImageView? = null
    var lblNoOfReadings: GarvelinTextView? = null
    var noReportsYet: GarvelinTextView? = null
    var readingView: View? = null
    var bgText: GarvelinTextView? = null
    var timeText: GarvelinTextView? = null
    var unitsText: GarvelinTextView? = null
    var readingIcons: LinearLayout? = null
}
