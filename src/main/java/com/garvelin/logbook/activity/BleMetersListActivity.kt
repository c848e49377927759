/*
 * Lists the stored Bluetooth meters under a fixed first row for adding a new one, and sends each
 * tap either to a meter-type picker or to the settings screen for that meter. refreshItems
 * rebuilds the row list from preferences in onCreate and again in onResume, where the adapter is
 * notified, so meters added or removed on other screens appear on return. Choosing a type in the
 * picker calls back into meterSelected, which decides whether to launch the pairing tutorial
 * through startBleTutorial.
 */
package com.garvelin.logbook.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import app.preferences.AppPreferences

import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.library.adapter.MeterListAdapter
import com.garvelin.library.tutorial.SyncTutorial
import com.garvelin.library.tutorial.SyncTutorialFactory
import com.garvelin.library.utilities.DialogUtility
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.tutorials.LogbookLightBlueTutorialActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.TransportNotSupportedException

class BleMetersListActivity: LogbookBaseActivity(), MeterListAdapter.MeterSelectedListener {

    private var meterSelectionDialog: AlertDialog? = null
    /**
     * Row 0 always holds the add-meter label. The other rows are meter addresses, which also act
     * as keys for looking up each meter's device type.
     */
    private lateinit var items: MutableList<String>
    private lateinit var listView: ListView

    private fun refreshItems() {
        // Builds a new list rather than clearing the old one. The adapter reads the items field on
        // every call, so it sees the replacement once notified. With no stored meters the list has
        // one entry, the add row.
        items = ArrayList<String>().apply {
            add(getString(R.string.setup_new_meter))
            addAll(AppPreferences.getBleMeters(this@BleMetersListActivity))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_meters_list)
        setUpToolbarTitle(R.string.bluetooth_meters)
        refreshItems()

        listView = findViewById(R.id.listView)
        listView.adapter = object: BaseAdapter() {
            override fun getCount(): Int {
                return items.size
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getItem(position: Int): String {
                return items[position]
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: TextView
                val meterName: String

                if (convertView == null) {
                    // A row is inflated once and may be reused later. Its tag and click listener
                    // are set again for each position it shows.
                    view = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
                } else {
                    view = convertView as TextView
                }
                meterName = getItem(position)
                view.tag = meterName
                run {
                    view.setOnClickListener {
                        // Position 0 is the add row. It opens the type picker, limited to types
                        // where usesBluetooth is true, and keeps the dialog so meterSelected can
                        // dismiss it.
                        if (position == 0) {
                            meterSelectionDialog = DialogUtility.showMeterSelectionDialog(
                                this@BleMetersListActivity.activity,
                                this@BleMetersListActivity, { it.usesBluetooth() },
                                false
                            )
                        } else {
                            // Other rows pass the stored address and the device type looked up for
                            // it to the settings screen.
                            val intent = Intent(activity, BleMeterSettingsActivity::class.java)
                            intent.putExtra("ble_meter_address", meterName)
                            intent.putExtra(
                                "sync_device_type",
                                BleMeterStorageManager.getSyncDeviceForAddress(activity, meterName)
                            )
                            startActivity(intent)
                        }
                    }
                }

                if (position == 0) {
                    view.text = meterName
                    view.setTextColor(Color.BLUE)
                } else {
                    // Stored rows show the display name of the device type linked to the address,
                    // not the address itself, so two meters of the same type show the same label.
                    view.text = getString(BleMeterStorageManager.getSyncDeviceForAddress(
                        activity,
                        getItem(position)).displayNameResourceId
                    )
                    view.setTextColor(Color.BLACK)
                }
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f)
                return view
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Returns false even after handling the home button, so the event is not reported as
        // consumed.
        return false
    }

    override fun onResume() {
        super.onResume()
        // Reloads after returning from the settings or tutorial screens. listView is set in
        // onCreate, which always runs before onResume, so the lateinit field is ready here.
        refreshItems()
        (listView.adapter as BaseAdapter).notifyDataSetChanged()
    }

    override fun meterSelected(syncDeviceType: SyncDeviceType) {
        // Called by the picker dialog, which is closed before any follow-up screen or dialog is
        // shown.
        meterSelectionDialog?.dismiss()
        // These five types share one pairing check. The tutorial starts only when that check
        // reports no pairing; otherwise an error dialog is shown and nothing is launched.
        if (syncDeviceType == SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT
            || syncDeviceType == SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT
            || syncDeviceType == SyncDeviceType.ACCU_CHEK_GUIDE
            || syncDeviceType == SyncDeviceType.ACCU_CHEK_GUIDE_ME
            || syncDeviceType == SyncDeviceType.ACCU_CHEK_INSTANT) {
            if (!BlePairingUtility.isAccuChekPaired(this)) {
                startBleTutorial(this, syncDeviceType)
            } else {
                AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.aviva_already_paired_ble_settings_dialog)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            }
        } else {
            // Any other type starts the tutorial only if supportsMultipleBleMeter is true.
            // Otherwise the picker closes and nothing else happens.
            if (syncDeviceType.supportsMultipleBleMeter()) {
                startBleTutorial(this, syncDeviceType)
            }
        }
    }

    companion object {

        /**
         * Shared entry point to the pairing tutorial. The factory is told whether this device type
         * is already paired.
         */
        fun startBleTutorial(activity: Activity, syncDeviceType: SyncDeviceType?) {
            val intent = Intent(activity, LogbookLightBlueTutorialActivity::class.java)
            intent.putExtra("notificationClass", MainActivity::class.java)
            var tutorial: SyncTutorial? = null
            // If the factory throws either unsupported exception, the error is only printed and
            // tutorial stays null. The tutorial screen is still started, with a null tutorial
            // extra.
            try {
                tutorial = SyncTutorialFactory.buildTutorial(syncDeviceType,
                    BlePairingUtility.isBleSyncDeviceTypePaired(activity, syncDeviceType), activity)
            } catch (e: MeterNotSupportedException) {
                e.printStackTrace()
            } catch (e: TransportNotSupportedException) {
                e.printStackTrace()
            }
            intent.putExtra("tutorial", tutorial)
            intent.putExtra("sync_device_type", syncDeviceType)
            activity.startActivity(intent)
        }
    }
}
