/*
 * Shows one statistic as a title, a value and a units label, with an optional divider. XML
 * attributes set the starting title, units and divider visibility, and later updateWithTitle
 * replaces the title, start icon, value and units together.
 */
package com.garvelin.logbook.ui.card.primary_data

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.ui.views.dpToPixels

class StatsComponentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private val titleTextView: GarvelinTextView
    private val valueTextView: GarvelinTextView
    private val unitsTextView: GarvelinTextView
    private val dividerView: View

    init {
        val root = LayoutInflater.from(context).inflate(R.layout.view_stats_component, this, true)

        titleTextView = root.findViewById(R.id.title)
        valueTextView = root.findViewById(R.id.value)
        unitsTextView = root.findViewById(R.id.units)
        dividerView = root.findViewById(R.id.divider)

        // Attributes are read only when the view comes from XML, so a view built in code keeps the
        // layout's defaults.
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.StatsComponentView)
            try {
                if (a.hasValue(R.styleable.StatsComponentView_title)) {
                    titleTextView.text = a.getString(R.styleable.StatsComponentView_title)
                }
                if (a.hasValue(R.styleable.StatsComponentView_units)) {
                    unitsTextView.text = a.getString(R.styleable.StatsComponentView_units)
                }
                // Without showDivider the divider keeps the layout's own visibility, because
                // hasValue prevents the getBoolean default of true from being used.
                if (a.hasValue(R.styleable.StatsComponentView_showDivider)) {
                    dividerView.visibility = if (a.getBoolean(R.styleable.StatsComponentView_showDivider, true)) VISIBLE else GONE
                }
            } finally {
                a.recycle()
            }
        }
    }

    private fun update(value: String, units: String?) {
        valueTextView.text = value
        // A null units value clears text left over from XML or an earlier update.
        if (units != null) {
            unitsTextView.text = units
        } else {
            unitsTextView.text = ""
        }
    }


    fun updateWithTitle(title: String, value: String, units: String?, imageLeft: Int = 0) {
        titleTextView.text = title
        // imageLeft is a drawable resource id placed at the start edge, and the default of 0
        // removes any icon.
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(imageLeft, 0, 0, 0)
        titleTextView.compoundDrawablePadding = dpToPixels(context.resources, DRAWABLE_PADDING_DP)
        update(value, units)
    }

    companion object {
        const val DRAWABLE_PADDING_DP = 6
    }
}
