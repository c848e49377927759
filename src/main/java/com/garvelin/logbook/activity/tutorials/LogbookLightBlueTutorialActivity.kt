/*
 * Runs a BLE device pairing and sync tutorial screen. It adds a partner-consent gate for one
 * device type and hands pairing, manual sync, unpairing and error handling to the app's BLE
 * manager. On creation, and again after consents are refetched, checkDialoqNndemConsent decides
 * whether to open the parental or the partner consent screen. Their results come back through
 * onActivityResult, which finishes the screen, hides the overlay or chains into the parental
 * screen. The view model's loadingConsent flag is the shared state that shows or hides the
 * progress overlay. Device errors unpair when needed and open DeviceErrorActivity, whose result
 * either returns to the instructions or closes the tutorial.
 */
package com.garvelin.logbook.activity.tutorials

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.models.PartnerConsent
import com.garvelin.devicesync.ble.BleSyncUtility
import com.garvelin.devicesync.ble.dexcom.DexcomSyncHelper
import com.garvelin.glookoble.listeners.GarvelinBleScanListener
import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.glookoble.model.GarvelinBleDevice
import com.garvelin.library.DefaultUnpairBleHandler
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.activity.DeviceErrorActivity
import com.garvelin.library.activity.DeviceErrorType
import com.garvelin.library.activity.LightBlueTutorialActivity
import com.garvelin.library.servertasks.v3.PartnerConsentsApi
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.StoredBleAddress
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ParentalConsentActivity
import com.garvelin.logbook.activity.PartnerConsentActivity
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.model.ConsentActivityType
import com.garvelin.logbook.viewmodel.tutorials.LogbookLightBlueTutorialActivityViewModel
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.IntentConstants
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.event.FensalorDeviceOperationRequest
import java.util.Locale
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.inject

class LogbookLightBlueTutorialActivity : LightBlueTutorialActivity() {

    private val viewModel by viewModel<LogbookLightBlueTutorialActivityViewModel>()
    private val partnerConsentApi: PartnerConsentsApi by inject()

    /**
     * Set only when pairing a Dexcom transmitter with a known address; onStopPairing uses it to
     * stop that scanner.
     */
    private var dexcomSyncHelper: DexcomSyncHelper? = null

    /**
     * Set by solosmartInsulinSelected and read by updateFensalorWithSelectedInsulin; while it is
     * null that update does nothing.
     */
    private var selectedSoloSmartInsulin: SelectableCompatiblePen? = null

    /**
     * Assigned in onCreate after super.onCreate, before the observer that uses it is registered.
     */
    private lateinit var progressOverlay: RelativeLayout

    /**
     * The cast is unchecked, so it relies on pages holding only View instances.
     */
    override fun getSkinnableChildren(): MutableList<View> {
        @Suppress("UNCHECKED_CAST")
        return this.pages as MutableList<View>
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressOverlay = this.findViewById(R.id.loadConsentProgressHolder)

        // Resets the flag before observing so the overlay starts hidden; the observer acts on true
        // and false and ignores null.
        viewModel.loadingConsent.value = false
        viewModel.loadingConsent.observe(this) {
            if (it == true) {
                progressOverlay.visibility = View.VISIBLE
            } else if (it == false) {
                progressOverlay.visibility = View.GONE
            }
        }

        // Runs the consent gate before readAndApplySkin; for device types other than Dialoq it
        // does nothing.
        checkDialoqNndemConsent()

        readAndApplySkin()
    }

    /**
     * Reruns the gate whatever the callback reports, since both callback arguments are ignored.
     */
    override fun getConsentsAndCheckNndem() {
        partnerConsentApi.getConsents { _, _ ->
            checkDialoqNndemConsent()
        }
    }

    private fun checkDialoqNndemConsent() {
        if (deviceType == SyncDeviceType.NOVO_NORDISK_DIALOQ) {
            viewModel.loadingConsent.value = true
            // singleOrNull yields null when zero or several entries match, so duplicate
            // pending-parental NNDEM entries skip the parental screen and fall through to the
            // partner check. Partner names are lower-cased before comparing.
            val consent = viewModel.getConsents().filter {
                it.partner.lowercase(Locale.getDefault()) == GKConsent.AgreementType.NNDEM.json &&
                    it.choice == PartnerConsent.Choice.PENDING_PARENTAL
            }.singleOrNull()

            consent?.also {
                handleParentalConsent(it, AppPreferences.getGuardianEmail(this))
                // Returns from the whole method with loadingConsent still true; the overlay stays
                // until the consent screen's result arrives.
                return
            }

            viewModel.getConsents().also {
                val isNndemConsentDone = it.filter { consent ->
                    consent.partner.lowercase(Locale.getDefault()) == GKConsent.AgreementType.NNDEM.json
                }.let { consents ->
                    consents.isNotEmpty() && consents.all { consent -> consent.choice == PartnerConsent.Choice.AGREE }
                }

                // An empty NNDEM list counts as not done. Example: NNDEM entries [AGREE, PENDING]
                // are not done, so the partner screen opens.
                if (isNndemConsentDone) {
                    viewModel.loadingConsent.value = false
                    return
                }
                // The overlay stays visible while the partner screen is open.
                handlePartnerConsent(it)
            }
        }
    }

    /**
     * Called with the OK result of a consent screen; without the action code it does nothing, so
     * the overlay stays hidden as onActivityResult left it.
     */
    private fun showParentalConsent(data: Intent?) {
        // 210: the consent screen asks for the parental consent to be shown next
        if (data?.getIntExtra("garvelin_action_show_parental_consent", 0) == 210) {
            viewModel.loadingConsent.value = true
            // Throws if no partner consents are stored. The consent found may be null when not
            // exactly one pending-parental entry exists, and it is still passed on.
            val consents = AppPreferences.getPartnerConsents(this)!!
            val email = AppPreferences.getGuardianEmail(this)
            val consent = consents.filter {
                it.partner.lowercase(Locale.getDefault()) == GKConsent.AgreementType.NNDEM.json &&
                    it.choice == PartnerConsent.Choice.PENDING_PARENTAL
            }.singleOrNull()
            handleParentalConsent(consent, email)
        }
    }

    /**
     * Both consent screens use the same request code, so onActivityResult handles their results
     * alike.
     */
    private fun handleParentalConsent(consent: PartnerConsent?, email: String?) {
        val intent = Intent(this, ParentalConsentActivity::class.java).apply {
            putExtra("parentalConsent", consent)
            putExtra("email", email)
            putExtra("consentDialogType", ConsentActivityType.ASK_FOR_CONSENT)
        }
        // 39: request code of the consent screens
        startActivityForResult(intent, 39)
    }

    private fun handlePartnerConsent(consents: List<PartnerConsent>) {
        // Picks the single NNDEM consent not yet agreed. If none or several match, it builds a new
        // PENDING one instead. Example: [PENDING, PENDING] gives the new PENDING consent.
        val consent = consents.filter {
            it.partner.lowercase(Locale.getDefault()) == GKConsent.AgreementType.NNDEM.json &&
                it.choice != PartnerConsent.Choice.AGREE
        }.singleOrNull() ?: PartnerConsent(
            GKConsent.AgreementType.NNDEM.json,
            "",
            null,
            PartnerConsent.Choice.PENDING
        )

        val intent = Intent(this, PartnerConsentActivity::class.java).apply {
            putExtra("partnerConsent", consent)
            putExtra("consentDialogType", ConsentActivityType.ASK_FOR_CONSENT)
        }
        startActivityForResult(intent, 39)
    }

    override fun removePairing(address: String?) {
        // A null address does nothing. Otherwise the device is unpaired in the BLE manager, and
        // every stored meter entry whose parsed address matches is deleted, duplicates included.
        address?.also {
            MyApplication.application.getABleManager().removeDeviceAndUnpair(it)

            for (meterAddress in AppPreferences.getBleMeters(this)) {
                if (StoredBleAddress(this, meterAddress).address == address) {
                    BleMeterStorageManager.removeBleMeterAddress(this, meterAddress, DefaultUnpairBleHandler)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 39: consent screens, 41: device error screen (203 means retry)
        when {
            // Cancelling a consent screen closes the whole tutorial.
            requestCode == 39 && resultCode == RESULT_CANCELED -> {
                viewModel.loadingConsent.value = false
                finish()
            }
            requestCode == 39 && resultCode == RESULT_OK ->{
                // Hides the overlay first; showParentalConsent may show it again if it chains into
                // the parental screen.
                viewModel.loadingConsent.value = false
                showParentalConsent(data)
            }
            requestCode == IntentConstants.REQUEST_DEVICE_ERROR -> {
                // Any other result, including a cancel, finishes the tutorial.
                if (resultCode == DeviceErrorActivity.BLE_COMMUNICATION_ERROR) {
                    goToInstructions()
                } else {
                    finish()
                }
            }
            else -> {
                // Results for any other request code only hide the overlay.
                viewModel.loadingConsent.value = false
            }
        }
    }

    override fun onStartScanForPairing(
        context: Context,
        syncDeviceType: SyncDeviceType,
        bleAddress: String?,
        listener: GarvelinPairingScanListener
    ) {
        // A Dexcom transmitter without an address falls through to the device-map lookup below.
        if (syncDeviceType === SyncDeviceType.DEXCOM_TRANSMITTER && bleAddress != null) {
            // Each !! throws when the shared config, its application, the BLE manager or the FTUE
            // class is null.
            dexcomSyncHelper = DexcomSyncHelper(
                this,
                bleAddress,
                MainActivity.instance,
                GarvelinAndroidConfig.sharedInstance()?.garvelinApplication?.garvelinBleManager!!,
                GarvelinAndroidConfig.sharedInstance()?.ftueActivityClass!!,
                R.drawable.notif_icon
            )
            dexcomSyncHelper!!.startPairing(syncDeviceType, listener)
        } else {
            val device = BleSyncUtility.garvelinBleDeviceMap[syncDeviceType]
            // With no map entry for the type, pairing is never started and the listener is not
            // called.
            if (device != null) {
                when (syncDeviceType) {
                    // A Tempo device keeps its own address. Other types get this activity's
                    // bleAddress, or an empty string when it is null, not the bleAddress
                    // parameter.
                    SyncDeviceType.TEMPO_SMART_BUTTON -> {
                        MyApplication.application.getABleManager().pairALillyTempoDevice(
                            device,
                            listener
                        )
                    }
                    else -> {
                        device.address = this.bleAddress.orEmpty()
                        MyApplication.application.getABleManager().pairABleDevice(
                            device,
                            listener
                        )
                    }
                }
            }
        }

    }

    override fun onHelpPressed(context: Context, syncDeviceType: SyncDeviceType) {
        startActivity(viewModel.getIntent(syncDeviceType))
    }

    override fun onStartManualSync(
        syncDeviceType: SyncDeviceType,
        bleAddress: String?,
        listener: GarvelinBleScanListener
    ) {
        val device = BleSyncUtility.garvelinBleDeviceMap[syncDeviceType]
        device?.let {
            // Uses the given address when it is not null, otherwise keeps the mapped device's
            // address; this changes the shared map entry itself.
            it.address = bleAddress ?: device.address
            MyApplication.application.getABleManager().manualSync(it, listener)
        }
    }

    override fun onStopPairing() {
        // BLE manager pairing is cancelled every time, then the Dexcom scanner too if one was
        // created.
        MyApplication.application.getABleManager().cancelPairing()
        dexcomSyncHelper?.let {
            logger.i("Stopping DexcomTransmitter scanner")
            it.stopPairing()
        }
    }

    override fun onSkipPressed() {}

    override fun onRefreshBleBackgroundService() {
        MyApplication.application.getABleManager().refreshBackgroundServiceState()
    }

    override fun onImportToGarvelinBle(serialNumber: String, device: BluetoothDevice?) {
        val garvelinBleDeviceList = ArrayList<GarvelinBleDevice>()
        // Throws when device or its address is null. The imported entry keeps the default pairing
        // flags and is named by the serial number.
        val garvelinBleDevice = GarvelinBleDevice(
            names = listOf(serialNumber),
            address = device!!.address!!
        )
        garvelinBleDeviceList.add(garvelinBleDevice)
        MyApplication.application.getABleManager().importDevices(garvelinBleDeviceList)
        logger.i("Importing device to GarvelinBle : ${garvelinBleDevice.names} : ${garvelinBleDevice.address} ")
    }

    override fun onSyncCompleted(context: Context) {
        // A completed sync only updates the view model's hypo-check flag.
        viewModel.updateShouldCheckHypoOnStart()
    }

    override fun showDeviceExceptionError(error: DeviceErrorType) {
        // RECALL always unpairs, a BLE communication error unpairs only in the pairing tutorial,
        // and other errors keep the pairing. The error screen opens in every case.
        when (error) {
            DeviceErrorType.RECALL -> removePairing(this.bleAddress)
            DeviceErrorType.BLE_COMMUNICATION -> {
                if (isPairingTutorial()) {
                    removePairing(this.bleAddress)
                }
            }
            else -> {}
        }

        val intent = Intent(this, DeviceErrorActivity::class.java).apply {
            putExtra("sync_device_type", deviceType)
            putExtra("device_serial_number", serialNumber)
            putExtra("device_error_type", error)
            putExtra("event_guid", guid)
        }
        startActivityForResult(intent, IntentConstants.REQUEST_DEVICE_ERROR)
    }

    override fun solosmartInsulinSelected(soloSmartInsulin: SelectableCompatiblePen) {
        // The cache is keyed by the Fensalor device guid, or by guid when that is null.
        AppPreferences.setSoloSmartInsulinSelectionCache(
            this,
            fensalorDeviceGuid ?: guid,
            soloSmartInsulin.id
        )
        // Kept in memory so updateFensalorWithSelectedInsulin can send this pen's id.
        selectedSoloSmartInsulin = soloSmartInsulin
    }

    override fun updateFensalorWithSelectedInsulin(config: FensalorDeviceConfig, finishAfter: Boolean) {
        // With no pen selected, no operation is sent and the screen does not finish, even when
        // finishAfter is true.
        selectedSoloSmartInsulin?.let {
            fensalorDeviceManager.deviceOperation(
                FensalorDeviceOperationRequest.SelectInsulinPen(
                    it.id,
                    config
                )
            )
            if (finishAfter) {
                finish()
            }
        }
    }
}
