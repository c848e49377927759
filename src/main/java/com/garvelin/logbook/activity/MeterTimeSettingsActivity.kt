/*
 * Lists the devices returned by SyncDeviceStorageManager.getAutoMeterTimeDevices, each with a
 * toggle that turns automatic meter time setting on or off. The adapter loads the list once when
 * it is constructed and binds recycled rows through a view holder. Each row's toggle writes its
 * new state both to storage and to the in-memory list, so rows that are rebound later show the
 * current value. The subText view is hidden once at least one device is listed.
 */
package com.garvelin.logbook.activity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.Switch
import android.widget.ToggleButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.utils.isRedesign

class MeterTimeSettingsActivity : LogbookBaseActivity(){
    private lateinit var metersList: ListView
    private lateinit var subText: GarvelinTextView

    public override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.meter_time_settings_activity)

        readAndApplySkin()
        setUpToolbarTitle(R.string.meter_time_settings, isRedesign = isRedesign)

        metersList = findViewById(R.id.metersList)
        subText = findViewById(R.id.subText)
        // The adapter's init block reads subText, so subText must be assigned before the adapter
        // is created.
        metersList.adapter = MeterTimesAdapter(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        // This returns false even after handling home, so the event still passes on to other
        // handlers.
        return false
    }

    inner class MeterTimePreference(val syncDeviceType: SyncDeviceType, var autoSetTimeEnabled: Boolean) {
        /**
         * The display name is resolved once, through the activity's resources, when the preference
         * is built.
         */
        val meterName: String = resources.getString(syncDeviceType.displayNameResourceId)
    }

    inner class MeterTimesAdapter(private val context: Context): BaseAdapter() {
        private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        private var syncDeviceList = ArrayList<MeterTimePreference>()

        init {
            // The list is filled only here. Later changes in storage appear only if a new adapter
            // is created.
            refreshList()
        }

        private fun refreshList() {
            val syncDevices = SyncDeviceStorageManager.getAutoMeterTimeDevices(context)
            syncDeviceList.clear()
            // Each stored entry destructures into a device type and its enabled flag.
            for ((syncDeviceType, autoSetTimeSetting) in syncDevices) {
                syncDeviceList.add(MeterTimePreference(syncDeviceType, autoSetTimeSetting))
            }
            // An empty list leaves subText at whatever visibility the layout gives it. It is never
            // set back to visible.
            if (syncDeviceList.size > 0) {
                subText.visibility = View.GONE
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: MeterTimeViewHolder

            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.sync_tutorial_item, parent, false)
                holder = MeterTimeViewHolder().apply {
                    meterName = view.findViewById(R.id.meter_name)
                    val pref = view.findViewById<View>(R.id.tutorial_preference)
                    // The row layout may provide either a ToggleButton or a Switch under the same
                    // id. Any other view type makes the Switch cast throw.
                    if (pref is ToggleButton) {
                        preferenceButton = pref
                    } else {
                        preferenceSwitch = pref as Switch
                    }
                }
                // The holder is kept in the view's tag so recycled rows skip the findViewById
                // lookups.
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as MeterTimeViewHolder
            }

            val preference = getItem(position)

            holder.meterName?.text = preference.meterName

            if (holder.preferenceButton != null) {
                holder.preferenceButton?.apply {
                    // The old listener is detached before isChecked is set. Otherwise setting the
                    // state on a recycled row would fire the previous row's listener and write the
                    // wrong device to storage.
                    setOnCheckedChangeListener(null)
                    isChecked = preference.autoSetTimeEnabled
                    setOnCheckedChangeListener(MeterTimeSetPreferenceCheckedChangeListener(context, preference.syncDeviceType, position))
                }
            } else {
                holder.preferenceSwitch?.apply {
                    setOnCheckedChangeListener(null)
                    isChecked = preference.autoSetTimeEnabled
                    setOnCheckedChangeListener(MeterTimeSetPreferenceCheckedChangeListener(context, preference.syncDeviceType, position))
                }
            }

            return view
        }

        override fun getItem(position: Int): MeterTimePreference = syncDeviceList[position]

        /**
         * Every row reports id 0, and with only one view type every row shares the same layout.
         */
        override fun getItemId(position: Int): Long = 0L

        override fun getViewTypeCount(): Int = 1

        override fun getCount(): Int = syncDeviceList.size

        override fun getItemViewType(position: Int): Int = 0

        inner class MeterTimeSetPreferenceCheckedChangeListener(private val context: Context, private val syncDeviceType: SyncDeviceType, private val position: Int): CompoundButton.OnCheckedChangeListener {

            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // The new state is persisted first, then mirrored into the list so that rebinding
                // this position shows the new state.
                SyncDeviceStorageManager.addToAutoMeterTimeDevices(context, syncDeviceType, isChecked)
                // The position is captured when the row is bound, and the list does not change
                // after construction, so it keeps pointing at the same device.
                syncDeviceList[position].autoSetTimeEnabled = isChecked
            }
        }

        inner class MeterTimeViewHolder {
            var meterName: GarvelinTextView? = null
            var preferenceSwitch: Switch? = null
            var preferenceButton: ToggleButton? = null
        }

    }
}
