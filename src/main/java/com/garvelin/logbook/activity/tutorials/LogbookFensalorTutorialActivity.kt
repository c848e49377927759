/*
 * Supplies the platform pieces for the Fensalor tutorial flow. BLE pairing, manual sync and
 * unpairing go through the application's BLE manager, with devices looked up by type in
 * BleSyncUtility's map. NFC scans and legacy NFC syncs share the single Fensalor engine fetched in
 * onCreate, so onCreate must run before any scan. A found device goes either to the Fensalor
 * device manager or, on the legacy path, to an NfcSyncManager wired to that engine. When a sync
 * has completed, onDestroy resets cached stats and graph settings.
 */
package com.garvelin.logbook.activity.tutorials

import android.app.Activity
import android.content.Context
import android.nfc.Tag
import android.os.Bundle
import com.fenlevio.fensalor.EngineCallback
import com.fenlevio.fensalor.ScanConfig
import com.garvelin.devicesync.ble.BleSyncUtility
import com.garvelin.devicesync.meter.NfcSyncDevice
import com.garvelin.devicesync.meter.Novopen
import com.garvelin.devicesync.meter.SyncDeviceFactory
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.fensalor.NfcSyncManager
import com.garvelin.glookoble.listeners.GarvelinBleScanListener
import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.library.DefaultUnpairBleHandler
import com.garvelin.library.activity.FensalorTutorialActivity
import com.garvelin.library.models.NovoInsulin
import com.garvelin.library.utilities.createSyncManager
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.StoredBleAddress
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.logbook.fragment.novo.NovoInsulinDialog
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fenlevio.fensalor.InternalEngine
import app.preferences.AppPreferences
import com.fenlevio.fensalor.extractor.Extractor
import com.fenlevio.fensalor.extractor.ExtractorType

class LogbookFensalorTutorialActivity : FensalorTutorialActivity() {

    /**
     * The insulin dialog currently held, or null; showInsulinSelectionDialog replaces it and
     * dismissInsulinSelectionDialog clears it.
     */
    private var novoInsulinDialog: NovoInsulinDialog? = null

    /**
     * Set in onCreate; any scan or sync call made before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fensalorEngine: InternalEngine
    /**
     * These two hold the managers of the latest legacy NFC sync; each startLegacyFensalorSync call
     * replaces both.
     */
    private var nfcSyncManager: NfcSyncManager<*>? = null
    private var meterSyncManager: MeterSyncManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fensalorEngine = MyApplication.application.getFensalorEngine()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The reset runs only if a sync finished, so later screens rebuild stats and graph range
        // from the newly synced data.
        if (isSyncDone) {
            StatsDataSource.invalidateCaches()
            AppPreferences.regulateGlucoseDataSource(this)
            AppPreferences.clearGraphsEndDate(this)
        }
    }

    override fun onStopPairing() {
        MyApplication.application.getABleManager().cancelPairing()
    }

    override fun removePairing(pairedDeviceGuidInHex: String?) {
        // A null GUID does nothing. Otherwise every stored BLE meter whose saved address equals
        // the GUID is removed, so duplicate entries all go.
        pairedDeviceGuidInHex?.let {
            MyApplication.application.getABleManager().removeDeviceAndUnpair(it)

            for (meterId in AppPreferences.getBleMeters(this)) {
                if (StoredBleAddress(this, meterId).address == it) {
                    BleMeterStorageManager.removeBleMeterAddress(
                        this,
                        meterId,
                        DefaultUnpairBleHandler,
                    )
                }
            }
        }
    }

    override fun refreshBleBackgroundService() {
        MyApplication.application.getABleManager().refreshBackgroundServiceState()
    }

    override fun showInsulinSelectionDialog() {
        // An open dialog is dismissed first, so at most one dialog is held at a time.
        dismissInsulinSelectionDialog()

        NovoInsulinDialog(this, object : NovoInsulinDialog.NovoInsulinDialogListener {
            override fun onInsulinSelected(insulin: NovoInsulin) {
                setNovoInsulinAndStartScan(insulin)
            }

            override fun onCloseClicked() = finishWithResult(Activity.RESULT_CANCELED)

            override fun onShowHelpClicked() {
                // Before help is shown, a chosen insulin is saved to novoInsulin, so the next
                // dialog built here starts with that choice preselected.
                novoInsulinDialog?.run {
                    if (isNovoInsulinSelected()) {
                        novoInsulin = selectedNovoInsulin
                    }
                }
                showHelp()
            }
        }, novoInsulin
        ).also {
            it.showDialog()
            novoInsulinDialog = it
        }
    }

    override fun dismissInsulinSelectionDialog() {
        // The field is cleared even when the dialog is no longer showing.
        novoInsulinDialog?.run {
            if (isShowing()) dismiss()
            novoInsulinDialog = null
        }
    }

    override fun startBleScanForPairing(
        context: Context,
        syncDeviceType: SyncDeviceType,
        listener: GarvelinPairingScanListener,
    ) {
        // A type missing from the map starts nothing, and the listener gets no call from here.
        val garvelinBleDevice = BleSyncUtility.garvelinBleDeviceMap[syncDeviceType]
        if (garvelinBleDevice != null) {
            // The Tempo smart button needs its own pairing call; every other mapped type uses the
            // generic one.
            if (syncDeviceType == SyncDeviceType.TEMPO_SMART_BUTTON) {
                MyApplication.application.getABleManager().pairALillyTempoDevice(
                    garvelinBleDevice,
                    listener,
                )
            } else {
                MyApplication.application.getABleManager().pairABleDevice(
                    garvelinBleDevice,
                    listener,
                )
            }
        }
    }

    override fun startManualBleSync(
        syncDeviceType: SyncDeviceType,
        address: String,
        listener: GarvelinBleScanListener,
    ) {
        // The address is written onto the map's shared device object, so it stays set for later
        // lookups of the same type.
        BleSyncUtility.garvelinBleDeviceMap[syncDeviceType]?.also {
            it.address = address
            MyApplication.application.getABleManager().manualSync(it, listener)
        }
    }

    override fun startFensalorScan(engineCallback: EngineCallback, syncDeviceType: SyncDeviceType) {
        val alignments = mutableListOf<Extractor>()
        // Only NFC types scan. Others are logged and leave isFensalorScanInitialized unchanged.
        if (syncDeviceType.usesNfc()) {
            // Pick the NFC alignment matching the meter model
            when (syncDeviceType) {
                SyncDeviceType.GLUCOMEN_AREO, SyncDeviceType.GLUCOMEN_AREO_2K -> alignments.add(
                    Extractor("glucomen", ExtractorType.NFC, true),
                )

                SyncDeviceType.TERUMO_MEDISAFE_WITH, SyncDeviceType.TERUMO_MEDISAFE_FIT_SMILE -> alignments.add(
                    Extractor("terumo", ExtractorType.NFC, true),
                )

                else -> alignments.add(Extractor("default", ExtractorType.NFC, true))
            }

            // The callback is set before the scan starts, so it is in place for the first results.
            fensalorEngine.setCallback(engineCallback)
            fensalorEngine.startScan(ScanConfig(alignments))
            // The flag becomes true only once a scan has actually started.
            isFensalorScanInitialized = true
        } else {
            logger.e("Tried starting scan for ${syncDeviceType.uniqueName} in Fensalor tutorial")
        }
    }

    override fun stopFensalorScan() {
        // If a device was added, its sync is aborted before the engine stops.
        fensalorAddDeviceRequest?.also {
            fensalorDeviceManager.deviceOperation(FensalorDeviceOperationRequest.AbortSyncDevice(it.toDevice()))
        }
        fensalorEngine.stop()
        isFensalorScanInitialized = false
    }

    override fun startFensalorSync(addRequest: FensalorAddDeviceRequest) {
        // Events are observed for the GUID before the device is added, so events raised while
        // adding are watched for.
        observeDeviceEvents(addRequest.guid)
        fensalorDeviceManager.addDevice(addRequest)
        onSyncStarted()
    }

    override fun startLegacyFensalorSync(tag: Tag, medicationId: String?) {
        // The cast throws ClassCastException if the current syncDeviceType does not build an
        // NfcSyncDevice.
        val syncDevice = SyncDeviceFactory.buildSyncDevice(
            syncDeviceType, null, applicationContext,
        ) as NfcSyncDevice

        syncDevice.nfcTag = tag
        // Only a Novopen takes the medication id; other devices ignore it, and a null id is stored
        // as null.
        if (syncDevice is Novopen) {
            syncDevice.medicationReferenceGuid = medicationId
        }
        val newMeterSyncManager = MeterSyncManager(this, applicationContext, true)
        meterSyncManager = newMeterSyncManager
        val syncManager =
            createSyncManager(newMeterSyncManager, syncDevice, false) as NfcSyncManager<*>
        // The legacy manager is given the shared engine, the same one used for Fensalor scans.
        syncManager.setFensalorEngine(fensalorEngine)
        syncManager.startSync(syncDevice)
        nfcSyncManager = syncManager
    }
}
