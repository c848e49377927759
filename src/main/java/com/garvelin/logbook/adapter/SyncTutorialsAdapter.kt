/*
 * Lists one row per stored tutorial preference and writes each toggle straight back to
 * preferences. The preference map is copied into an in-memory list once, when the adapter is
 * built. getView inflates a row, caches its controls in a holder, then binds the stored state and
 * a listener that updates both the preferences and that list entry. Each position has its own view
 * type, so a recycled row only comes back to the position it was built for.
 */
package com.garvelin.logbook.adapter

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.ToggleButton

import app.preferences.AppPreferences

import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class SyncTutorialsAdapter(private val context: Context) : BaseAdapter() {

    private val layoutInflater: LayoutInflater
    private var tutorialsList = ArrayList<SyncTutorialPreference>()

    init {
        // The list is loaded only here, so preference changes made elsewhere after construction do
        // not show up.
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        refreshTutorialsList()
    }

    private fun refreshTutorialsList() {
        val tutorialPreferences = AppPreferences.getTutorialPreferencesMap(context)
        tutorialsList.clear()
        // The map and each of its keys and values must be non-null, because the !! operators throw
        // otherwise.
        for ((key, value) in tutorialPreferences!!) {
            tutorialsList.add(SyncTutorialPreference(key!!, value!!))
        }
    }

    override fun getCount(): Int {
        return tutorialsList.size
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var itemView = convertView
        val holder: TutorialViewHolder
        if (itemView == null) {
            itemView = layoutInflater.inflate(R.layout.sync_tutorial_item, parent, false)
            holder = TutorialViewHolder()
            holder.meterName = itemView!!.findViewById<View>(R.id.meter_name) as GarvelinTextView?

            // The layout provides either a ToggleButton or a Switch for the preference
            val preferenceControl = itemView.findViewById<View>(R.id.tutorial_preference)
            if (preferenceControl is ToggleButton) {
                holder.preferenceButton = preferenceControl
            } else {
                holder.preferenceSwitch = preferenceControl as Switch
            }

            itemView.tag = holder
        } else {
            holder = itemView.tag as TutorialViewHolder
        }

        val tutorialPreference = getItem(position)

        if (holder.meterName != null) {
            holder.meterName!!.text = tutorialPreference.uniqueName
        }
        if (holder.preferenceButton != null) {
            // isChecked is set before the new listener is attached, so a recycled row's earlier
            // listener fires for this change; rows only recycle into their own position, so that
            // write goes to the same tutorial.
            holder.preferenceButton?.isChecked = tutorialPreference.tutorialEnabled
            holder.preferenceButton?.setOnCheckedChangeListener(SyncPreferenceCheckedChangeListener(context, tutorialPreference.uniqueName, position))
        } else {
            holder.preferenceSwitch?.isChecked = tutorialPreference.tutorialEnabled
            holder.preferenceSwitch?.setOnCheckedChangeListener(SyncPreferenceCheckedChangeListener(context, tutorialPreference.uniqueName, position))
        }
        return itemView!!
    }

    // Every row has its own view type, so rows are never recycled into another position
    override fun getViewTypeCount(): Int {
        // ListView needs at least one view type, so an empty list still reports 1; with three
        // tutorials it reports 3, and positions 0 to 2 map to types 0 to 2.
        return tutorialsList.size.coerceAtLeast(1)
    }

    override fun getItem(position: Int): SyncTutorialPreference {
        return tutorialsList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Only one of preferenceButton or preferenceSwitch is filled, depending on which control the
     * layout supplies.
     */
    inner class TutorialViewHolder {
        var meterName: GarvelinTextView? = null
        var preferenceButton: ToggleButton? = null
        var preferenceSwitch: Switch? = null
    }

    inner class SyncPreferenceCheckedChangeListener(private val context: Context, private val meterUniqueName: String, private val position: Int) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            AppPreferences.setTutorialPreference(context, meterUniqueName, isChecked)
            // Keeps the in-memory entry in step with the saved preference, so rebinding this
            // position shows the new state without reloading the map.
            tutorialsList[position].tutorialEnabled = isChecked
        }
    }
}
