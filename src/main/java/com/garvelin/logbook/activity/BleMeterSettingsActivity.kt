/*
 * Shows the settings screen for one paired Bluetooth meter. It reads the meter address and device
 * type from the launching intent, shows the type's display name and a serial number from storage
 * (falling back to the address), then inflates a type-specific settings layout into a container
 * and wires its help labels to web pages or tutorial screens. The options menu offers unpair:
 * after confirmation it removes the stored address, asks the BLE manager to unpair and closes the
 * screen.
 */
package com.garvelin.logbook.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.garvelin.library.DefaultUnpairBleHandler
import com.garvelin.library.tutorial.SyncTutorial
import com.garvelin.library.tutorial.SyncTutorialFactory
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.tutorials.LogbookLightBlueTutorialActivity
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.TransportNotSupportedException

class BleMeterSettingsActivity : LogbookBaseActivity() {

    /**
     * Taken from the "ble_meter_address" extra; used as the storage lookup key and passed to both
     * unpair calls.
     */
    private var address: String? = null
    /**
     * Taken from the "sync_device_type" extra; onCreate uses it to choose the settings layout and
     * which label listeners to attach.
     */
    private var syncDeviceType: SyncDeviceType? = null
    private lateinit var lblMeterName: GarvelinTextView
    private lateinit var lblDeviceId: GarvelinTextView

    private lateinit var settingsLinearLayout: LinearLayout

    // views of the inflated meter-specific settings layout
    private var lblSetMeterTime: GarvelinTextView? = null
    /**
     * These stay null for types with no specific layout, or when the inflated layout lacks an id;
     * the ?. calls in the setUp methods then skip that listener.
     */
    private var lblPairingMeter: GarvelinTextView? = null
    private var lblAutoSyncSetup: GarvelinTextView? = null
    private var lblManualSyncSetup: GarvelinTextView? = null
    private var lblSupportPages: GarvelinTextView? = null

    /**
     * Searches the inflated root rather than the activity because it runs before addView, when
     * these views are not yet in the activity's hierarchy; it must also run before any setUp
     * method.
     */
    private fun initSubViews(rootView: View) {
        lblSetMeterTime = rootView.findViewById(R.id.lblSetMeterTime)
        lblManualSyncSetup = rootView.findViewById(R.id.lblManualSyncSetup)
        lblPairingMeter = rootView.findViewById(R.id.lblPairingMeter)
        lblAutoSyncSetup = rootView.findViewById(R.id.lblAutoSyncSetup)
        lblSupportPages = rootView.findViewById(R.id.lblSupportPages)
    }

    private fun initViews() {
        lblMeterName = findViewById(R.id.lblMeterName)
        lblDeviceId = findViewById(R.id.lblDeviceId)
        settingsLinearLayout = findViewById(R.id.settingsLinearLayout)
    }

    /**
     * Uses the same time-setting URL resource as the TrueMetrix screen, while manual sync opens
     * the BLE tutorial for the current syncDeviceType.
     */
    private fun setUpAscensiaContourSupportTutorials() {
        lblSetMeterTime?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(this@BleMeterSettingsActivity.getString(R.string.true_metrix_time))))
        }
        lblManualSyncSetup?.setOnClickListener {
            BleMetersListActivity.startBleTutorial(this, syncDeviceType)
        }
    }

    /**
     * The pairing, auto-sync and manual-sync labels all open the same BLE tutorial for the current
     * type; only the support label opens a web page.
     */
    private fun setUpRocheSupportTutorials() {
        lblPairingMeter?.setOnClickListener {
            BleMetersListActivity.startBleTutorial(this, syncDeviceType)
        }
        lblAutoSyncSetup?.setOnClickListener {
            BleMetersListActivity.startBleTutorial(this, syncDeviceType)
        }
        lblManualSyncSetup?.setOnClickListener {
            BleMetersListActivity.startBleTutorial(this, syncDeviceType)
        }
        lblSupportPages?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.roche_help))))
        }
    }

    private fun setUpTrueMetrixSupportTutorials() {
        lblSetMeterTime?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.true_metrix_time))))
        }
        lblManualSyncSetup?.setOnClickListener {
            startTrueMetrixTutorial()
        }
    }

    /**
     * Always builds the tutorial for NIPRO_TRUE_METRIX_AIR, whatever syncDeviceType holds. If the
     * factory throws either exception, the trace is printed, the "tutorial" extra is put as null
     * and the activity is still started.
     */
    private fun startTrueMetrixTutorial() {
        val intent = Intent(this, LogbookLightBlueTutorialActivity::class.java)
        var syncTutorial: SyncTutorial? = null
        try {
            syncTutorial = SyncTutorialFactory.buildTutorial(SyncDeviceType.NIPRO_TRUE_METRIX_AIR, false, this)
        } catch (e: MeterNotSupportedException) {
            e.printStackTrace()
        } catch (e: TransportNotSupportedException) {
            e.printStackTrace()
        }
        intent.putExtra("tutorial", syncTutorial)
        intent.putExtra("sync_device_type", SyncDeviceType.NIPRO_TRUE_METRIX_AIR)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ble_meter_settings)

        address = intent.getStringExtra("ble_meter_address")
        // The launching intent must carry a SyncDeviceType under this key, because the non-null
        // cast throws otherwise.
        syncDeviceType = intent.getSerializableExtra("sync_device_type") as SyncDeviceType
        setUpToolbarTitle(R.string.bluetooth_meter)

        initViews()
        lblMeterName.setText(getString(syncDeviceType?.displayNameResourceId ?: R.string.empty))
        // The serial number stored for this address is preferred, and the raw address is shown
        // when none is stored.
        var serialNumber = BleMeterStorageManager.getSerialNumberForAddress(this, address)
                ?: address
        // The match is case-sensitive and may occur anywhere; everything up to and including the
        // prefix is dropped, so "TRUE METRIX AIR0012" displays as "0012".
        if (serialNumber?.contains(TRUEMETRIX_AIR_PREFIX) == true) {
            serialNumber = serialNumber.substring(serialNumber.indexOf(TRUEMETRIX_AIR_PREFIX) + TRUEMETRIX_AIR_PREFIX.length)
        }
        lblDeviceId.text = serialNumber ?: ""

        val inflater = LayoutInflater.from(this)

        // Types not listed here add nothing, so the container stays empty and no help labels
        // exist.
        when (syncDeviceType) {
            SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT,
            SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT,
            SyncDeviceType.ACCU_CHEK_GUIDE,
            SyncDeviceType.ACCU_CHEK_GUIDE_ME,
            SyncDeviceType.ACCU_CHEK_INSTANT -> {
                val rootView = inflater.inflate(R.layout.aviva_connect_ble_settings, null)
                initSubViews(rootView)
                settingsLinearLayout.addView(rootView)
                setUpRocheSupportTutorials()
            }
            SyncDeviceType.NIPRO_TRUE_METRIX_AIR -> {
                val rootView = inflater.inflate(R.layout.true_metrix_ble_settings, null)
                initSubViews(rootView)
                settingsLinearLayout.addView(rootView)
                setUpTrueMetrixSupportTutorials()
            }
            SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT -> {
                // This type reuses the TrueMetrix settings layout but attaches its own listeners.
                val rootView = inflater.inflate(R.layout.true_metrix_ble_settings, null)
                initSubViews(rootView)
                settingsLinearLayout.addView(rootView)
                setUpAscensiaContourSupportTutorials()
            }
            else -> {
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.ble_meter_settings, menu)
        // The menu items come from the inflated resource, and visibility is decided by the
        // superclass result.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.mniUnpair -> {
                // On confirm, the storage entry is removed first, then the BLE manager unpairs,
                // then the screen closes. Cancel passes a null listener, so it only dismisses the
                // dialog.
                AlertDialog.Builder(this).setTitle(R.string.are_you_sure_you_want_to_unpair_your_meter).setMessage(R.string.go_to_bluetooth_settings_unpair).setPositiveButton(R.string.unpair) { _, _ ->
                    BleMeterStorageManager.removeBleMeterAddress(this@BleMeterSettingsActivity, address, DefaultUnpairBleHandler)
                    MyApplication.application.getABleManager().removeDeviceAndUnpair(address!!)
                    finish()
                }.setNegativeButton(R.string.cancel, null).show()
                return true
            }
            else -> {
                // Returning false leaves unhandled items to other handlers.
                return false
            }
        }
    }

    companion object {

        /**
         * Matched against the serial number, or the address when no serial number is stored, to
         * strip the model name before display.
         */
        private const val TRUEMETRIX_AIR_PREFIX = "TRUE METRIX AIR"
    }
}
