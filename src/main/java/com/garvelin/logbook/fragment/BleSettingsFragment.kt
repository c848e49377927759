/*
 * Manages pairing of a Bluetooth device from a settings screen, treating the device as paired
 * whenever AppPreferences holds a Bluetooth address. Views are bound in onViewCreated. updateUi
 * then reads the stored address on each resume and after unpairing, and shows either the address
 * or a hyphen while showing or hiding the unpair button and the audio-sync label. While an address
 * is stored, a dialog blocks new device setup. Otherwise a tutorial activity is launched with
 * tutorial and device-type extras.
 */
package com.garvelin.logbook.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.preferences.AppPreferences
import com.garvelin.library.DefaultUnpairBleHandler
import com.garvelin.library.activity.MsbTutorialHelpActivity
import com.garvelin.library.fragment.BlePairingFragment
import com.garvelin.library.tutorial.SyncTutorialFactory
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.tutorials.LogbookLightBlueTutorialActivity
import com.garvelin.syncdevicetypes.SyncDeviceType

class BleSettingsFragment : BlePairingFragment() {
    private lateinit var lblSetupNewDevice: GarvelinTextView
    private lateinit var lblHelp: GarvelinTextView
    private lateinit var lblToSyncOverAudio: GarvelinTextView
    private lateinit var lblDeviceId: GarvelinTextView

    private lateinit var chbShowVideoTutorial: CheckBox

    private lateinit var btnUnpair: Button

    /**
     * Recomputed on every read, so it reflects unpairing or pairing done since the view was built.
     */
    private val isPaired: Boolean get() = AppPreferences.getBluetoothAddress(context) != null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ble_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        lblSetupNewDevice = view.findViewById(R.id.lblSetupNewDevice)
        lblHelp = view.findViewById(R.id.lblHelp)

        lblDeviceId = view.findViewById(R.id.lblDeviceId)
        lblToSyncOverAudio = view.findViewById(R.id.lblToSyncOverAudio)
        chbShowVideoTutorial = view.findViewById(R.id.chbShowVideoTutorial)
        btnUnpair = view.findViewById(R.id.btnUnpair)

        lblSetupNewDevice.setOnClickListener {
            if (isPaired) {
                AlertDialog.Builder(requireContext())
                        .setTitle(R.string.stop)
                        .setMessage(R.string.you_have_already_paired)
                        .setPositiveButton(R.string.ok, null)
                        .show()
            } else {
                startSetupNewDevice()
            }
        }

        lblHelp.setOnClickListener { startActivity(Intent(context, MsbTutorialHelpActivity::class.java)) }

        // Checked means the tutorial should be shown, so the stored "don't show again" flag is
        // inverted both here and when writing it back.
        chbShowVideoTutorial.isChecked = !AppPreferences.isDontShowThisMessageAgainVideoTutorial(activity)
        chbShowVideoTutorial.setOnCheckedChangeListener { buttonView, isChecked ->
            AppPreferences.setDontShowThisMessageAgainVideoTutorial(context, !isChecked)
        }

        // updateUi runs right after unpairing because onResume will not fire again while this
        // screen stays in front.
        btnUnpair.setOnClickListener {
            AppPreferences.unpairMsb(context, DefaultUnpairBleHandler)
            updateUi()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on each resume lets the screen show an address stored while another activity,
        // such as the setup tutorial, was in front.
        updateUi()
    }

    private fun updateUi() {
        val isPaired = isPaired
        if (isPaired) {
            lblDeviceId.setText(AppPreferences.getBluetoothAddress(context))
            btnUnpair.visibility = View.VISIBLE
            lblToSyncOverAudio.visibility = View.VISIBLE
        } else {
            lblDeviceId.setText(R.string.hyphen)
            btnUnpair.visibility = View.GONE
            lblToSyncOverAudio.visibility = View.GONE
        }
    }

    private fun startSetupNewDevice() {
        val intent = Intent(context, LogbookLightBlueTutorialActivity::class.java)
        val videoInfo = SyncTutorialFactory.getMsbTutorial()
        intent.putExtra("tutorial", videoInfo)
        intent.putExtra("sync_device_type", SyncDeviceType.NO_METER)
        startActivity(intent)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Keeps this fragment in the companion so other code can reach it; each newly created
        // instance replaces the previous one.
        instance = this
    }
    companion object {
        var instance: BleSettingsFragment? = null
    }
}
