/*
 * Backs the sync splash screen. It builds the ordered list of sync devices with connectivity
 * labels, turns list taps into sync, setup, cloud or error flows, and handles device removal and
 * cloud disconnects. It never touches views: every screen change is posted as a
 * SyncSplashActivityActions value on action for the activity to carry out. Some state is shared
 * across calls. setUp must run before runHostModeIfNecessary and syncIfOpenValidic. getDeviceList
 * rebuilds orderHardwareList, which startHardwareRequestFlow later reads. As a lifecycle observer
 * it also keeps contentCard fed from a content-card subscription between onCreate and onDestroy.
 */
package com.garvelin.logbook.viewmodel.sync

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.braze.models.cards.Card
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.models.InactiveDevice
import com.garvelin.data.models.device.DeviceList
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.devicesync.ble.BleSyncService
import com.garvelin.devicesync.receiver.TransportStatusReceiver
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.library.DefaultUnpairBleHandler
import com.garvelin.library.activity.DeviceErrorActivity
import com.garvelin.library.activity.DeviceErrorType
import com.garvelin.library.activity.WebViewActivity
import com.garvelin.library.enums.ConnectedStatus
import com.garvelin.library.enums.ConnectionString
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.library.models.SyncDeviceConnectivityData
import com.garvelin.library.models.SyncDeviceListModel
import com.garvelin.library.servertasks.EversenseDisconnectApi
import com.garvelin.library.servertasks.IGlucoseDisconnectApi
import com.garvelin.library.tutorial.TutorialSelectedScreen
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.BrazeUtil
import com.garvelin.library.utilities.CloudConnectionUtil
import com.garvelin.library.utilities.DeviceSyncUtil
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.library.utilities.getConnectivityStatus
import com.garvelin.library.utilities.doesUseBluetooth
import com.garvelin.library.utilities.doesUseUSB
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.StoredBleAddress
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.hedia.HediaDeactivatedActivity
import com.garvelin.logbook.activity.sync.CloudAccountActivity
import com.garvelin.logbook.activity.sync.ConnectAppsActivity
import com.garvelin.logbook.adapter.sync_device.SyncDeviceAdapterListItem
import com.garvelin.logbook.flows.FlowConstants
import com.garvelin.logbook.flows.Op5ConnectionFlow
import com.garvelin.logbook.flows.addNewDevicesFlow
import com.garvelin.logbook.flows.cloudConnectionFlow
import com.garvelin.logbook.flows.hardwareFlow
import com.garvelin.logbook.flows.hediaConnectionFlow
import com.garvelin.logbook.flows.shopFlow
import com.garvelin.logbook.flows.syncSingleDeviceTypeFlow
import com.garvelin.logbook.model.activity.sync.SyncSplashActivityActions
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.networking.ApiListener
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceManufacturer
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.syncdevicetypes.isContourNextOne
import com.garvelin.util.DateUtil
import com.segment.analytics.Properties
import flow.FlowCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.preferences.AppPreferences
import java.sql.SQLException
import java.util.Date

/**
 * The three APIs come in through the constructor, while fensalorDeviceManager and
 * insulinDoseRepository are injected lazily through Koin. The class is open so a subclass can
 * override contentText.
 */
open class SyncSplashViewModel(
    private val app: Application,
    private val cloudConnectionsApi: CloudConnectionsApi,
    private val eversenseDisconnectApi: EversenseDisconnectApi,
    private val iGlucoseDisconnectApi: IGlucoseDisconnectApi,
) : AndroidViewModel(app), DefaultLifecycleObserver, KoinComponent {
    /**
     * Only setUp assigns this, restoring it from the saved instance state. When it is true,
     * getDeviceList keeps the set-up-first order and skips the active-first sort and the Fensalor
     * fetch.
     */
    var croBlindedMode = false
        private set
    /**
     * Read from the launching intent in setUp. syncIfOpenValidic syncs at once only when this is
     * true.
     */
    private var openValidicPage = false
    /**
     * Rebuilt on every getDeviceList call from the devices currently listed. It stays empty if
     * startHardwareRequestFlow runs before any list has been built.
     */
    private var orderHardwareList = ArrayList<DeviceList.Device>()
    /**
     * Null until logOrderHardwareEvent sets it. The same string is then sent both to analytics and
     * into the hardware request bundle.
     */
    private var orderHardwareStartTimestamp: String? = null
    /**
     * Set to true only on the final plain-sync branch of syncDevice, just before the sync starts.
     * It is cleared again only through resetSyncStarted.
     */
    var syncStarted = false
        private set

    var hostMode = false
        private set
    /**
     * Holds the launching intent's extras, captured only in host mode. runHostModeIfNecessary
     * forwards them to the single-device-type flow.
     */
    private var hostModeIntentBundle: Bundle? = null

    /**
     * The single channel to the activity. LiveData.setValue must run on the main thread and
     * dispatches synchronously to active observers. So back-to-back posts, such as RefreshList
     * followed by a dialog, each reach an active observer, while an inactive observer only
     * receives the last value.
     */
    val action = MutableLiveData<SyncSplashActivityActions>()
    open val contentText: String
        get() = ""
    /**
     * Fills the tap_on_new_device format string with the garvelin string as its argument. It is
     * protected so subclasses can return it from contentText.
     */
    protected val contentTextGarvelin: String
        get() = app.getString(R.string.tap_on_new_device, app.getString(R.string.garvelin))

    /**
     * Its devices value is read synchronously in getConnectivityStatus, where a device matched by
     * guid takes its status from here.
     */
    internal val fensalorDeviceManager: DeviceManagerProtocol by inject()

    internal val insulinDoseRepository: PenInsulinDoseRepository by inject()

    /**
     * Must run before runHostModeIfNecessary and syncIfOpenValidic, since both read the fields set
     * here. On a first launch savedInstanceState is null and croBlindedMode keeps its current
     * value, false by default.
     */
    fun setUp(intent: Intent, savedInstanceState: Bundle?) {
        openValidicPage = intent.getBooleanExtra("garvelin_action_start_sync", false)
        hostMode = intent.getBooleanExtra("syncSplashHostMode", false)
        if (savedInstanceState != null) {
            croBlindedMode = savedInstanceState.getBoolean("croBlindedMode", false)
        }
        if (hostMode) {
            hostModeIntentBundle = intent.extras
        }
    }

    private val _contentCard = MutableStateFlow<Card?>(null)
    /**
     * A read-only view of the same state, so only the subscription set up in onCreate can change
     * the card.
     */
    val contentCard: StateFlow<Card?> = _contentCard

    override fun onCreate(owner: LifecycleOwner) {
        // Pairs with the removal in onDestroy. The newest card of each update replaces the previous
        // value; null remains until a card arrives.
        BrazeUtil.addContentCardSubscription(app) { cards ->
            _contentCard.value = cards.firstOrNull()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        BrazeUtil.removeContentCardSubscription(app)
    }

    /**
     * Does nothing outside host mode. It uses request code 22, the same code startNewDeviceFlow
     * uses, so both results come back to the activity under one code.
     */
    fun runHostModeIfNecessary() {
        if (hostMode) {
            action.setValue(
                SyncSplashActivityActions.StartFlowForResult(
                    app.syncSingleDeviceTypeFlow(),
                    hostModeIntentBundle,
                    22,
                ),
            )
        }
    }

    /**
     * Packs the current orderHardwareList and start timestamp. startHardwareRequestFlow logs the
     * event first, so the timestamp has been set by the time this bundle is built.
     */
    private fun getHardwareRequestBundle(): Bundle =
        Bundle().apply {
            putParcelableArrayList("selectedDevices", orderHardwareList)
            putString("post_en_order_hardware_start_timestamp", orderHardwareStartTimestamp)
        }

    /**
     * The event is logged before the action is built. The action's arguments, including
     * getHardwareRequestBundle, are evaluated after logOrderHardwareEvent has stored the timestamp
     * they read. If any listed device needs a cable, the hardware flow is started; otherwise the
     * shop flow is.
     */
    fun startHardwareRequestFlow() {
        logOrderHardwareEvent()
        action.setValue(
            SyncSplashActivityActions.StartFlow(
                if (DeviceListActivityViewModel.isCableRequired(orderHardwareList)) {
                    app.hardwareFlow(FlowConstants.Source.SYNC)
                } else {
                    app.shopFlow(FlowConstants.Source.SYNC)
                },
                getHardwareRequestBundle(),
            ),
        )
    }

    private fun logOrderHardwareEvent() {
        val event = EventLoggingConstants.AnalyticsEvent.POST_EN_ORDER_HARDWARE_START
        val properties = Properties()
        // A fresh ISO 8601 GMT timestamp is taken on every call, so each order attempt carries its
        // own start time.
        orderHardwareStartTimestamp =
            DateUtil.formatDateAsISO8601GmtString(
                Date(),
            )
        properties.put(
            EventLoggingConstants.EventProperty.POST_EN_ORDER_HARDWARE_START_TIMESTAMP.toString(),
            orderHardwareStartTimestamp,
        )
        properties.put(EventLoggingConstants.EventProperty.SOURCE_LOWERCASE.toString(), EventLoggingConstants.EventProperty.SYNC)
        EventLogging.logEvent(event, properties)
    }

    /**
     * When the open flag is set, the intent must carry a SyncDeviceType under sync_device_type.
     * Otherwise the non-null cast of the missing extra throws. The device is synced with a null
     * guid.
     */
    fun syncIfOpenValidic(
        context: Context,
        intent: Intent,
    ) {
        if (openValidicPage) {
            syncDevice(
                context = context,
                storedType =
                    StoredSyncDeviceType(
                        context,
                        intent.getSerializableExtra("sync_device_type") as SyncDeviceType,
                        null,
                    ),
            )
        }
    }

    /**
     * Looks the meter up by its _id column. It returns null when no row matches, and also after
     * printing a SQLException.
     */
    fun getIGlucoseMeter(
        context: Context,
        guid: String,
    ): GKMeter? {
        try {
            return DatabaseHelper.getHelper(context).meterDao.queryBuilder().where().eq(
                "_id",
                guid,
            ).queryForFirst() as GKMeter?
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Only permissions not yet granted are returned, so an empty array means nothing to request.
     * Location is requested whenever Bluetooth is needed. Background location is added on API 29,
     * and from API 30 only once fine location is granted. Bluetooth scan and connect are added
     * from API 31.
     */
    fun getNeededPermissions(): Array<String> {
        val permissions = ArrayList<String>()
        // RECORD_AUDIO is requested only when the meter sync cable preference is on and the stored
        // user passes BlePairingUtility::isMscUser.
        if (AppPreferences.isMeterSyncCableEnabled(app) && AppPreferences.checkUser(app, BlePairingUtility::isMscUser)) {
            permissions.add("android.permission.RECORD_AUDIO")
        }
        if (IcpaUtility.isBluetoothNeeded) {
            permissions.add("android.permission.ACCESS_FINE_LOCATION")
            val sdkInt = Build.VERSION.SDK_INT
            // On API 29, background location is always added. On API 30 and up, it is added only
            // once fine location is already granted, so it is asked for in a later pass. For
            // example, on API 31 with fine location still denied, the list holds fine location,
            // scan and connect but not background location.
            if (sdkInt == 29 ||
                (
                    sdkInt >= 30 &&
                        ContextCompat.checkSelfPermission(app, "android.permission.ACCESS_FINE_LOCATION") ==
                        PackageManager.PERMISSION_GRANTED
                )
            ) {
                permissions.add("android.permission.ACCESS_BACKGROUND_LOCATION")
            }
            if (sdkInt >= 31) {
                permissions.add("android.permission.BLUETOOTH_SCAN")
                permissions.add("android.permission.BLUETOOTH_CONNECT")
            }
        }
        // The candidate list is filtered against what is already granted.
        return PermissionsUtil.getNotGrantedPermissions(app, permissions).toList().toTypedArray()
    }

    /**
     * Merges devices from the database with devices stored by guid, drops legacy Dexcom accounts
     * that a cloud connection has replaced, records the hardware list, orders the rows, and wraps
     * each one with its connectivity status, label and any BLE communication error. Connectivity
     * is recomputed for every row on every call.
     */
    fun getDeviceList(): List<SyncDeviceAdapterListItem> {
        val devices = ArrayList<SyncDeviceListModel>()
        try {
            // If processDevices throws a SQLException, the trace is printed and the list goes on
            // with only the guid-stored devices.
            devices.addAll(DeviceSyncUtil.processDevices(app, false))
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        // Guid-stored devices are wrapped with a null second argument, unlike the processed
        // models.
        devices.addAll(SyncDeviceStorageManager.getDevicesWithGuids(app).map { SyncDeviceListModel(it, null) }.toList())
        // Legacy Dexcom accounts are dropped once a Dexcom cloud connection is active
        devices.removeAll(
            findLegacyDexcomAccountsToRemove(
                devices.filter { it.storedSyncDeviceType.syncDeviceType == SyncDeviceType.DEXCOM_ACCOUNT },
            ),
        )
        // Each listed device's type name is looked up in the stored device list. Types with no
        // entry are dropped, so orderHardwareList can be shorter than the device list.
        val primaryBrand = DeviceListManager.getOrEmpty(app)
        orderHardwareList =
            ArrayList(
                devices.map { device ->
                    primaryBrand.getForName(
                        device.storedSyncDeviceType.syncDeviceType.toString(),
                    )
                }.toList()
                    .filterNotNull()
                    .toList(),
            )
        // Puts devices that still need setting up first, each group sorted by connectivity type
        // and then by name. The non-blinded branch below reorders this result again.
        val deviceViews = resolveOrdering(devices)

        // In blinded mode the list keeps the set-up-first order from resolveOrdering. It gets an
        // AdditionalDevice row only when non-empty, and no Fensalor data is fetched.
        return if (croBlindedMode) {
            deviceViews.map {
                SyncDeviceAdapterListItem.DeviceView(
                    device = it,
                    connectivityData =
                        SyncDeviceConnectivityData(
                            getConnectivityStatus(app, it.storedSyncDeviceType),
                            getConnectivityLabel(app, it.storedSyncDeviceType),
                        ),
                    bleCommunicationError =
                        AppPreferences.getBleCommunicationError(
                            app,
                            it.storedSyncDeviceType.syncDeviceType,
                            BleMeterStorageManager.getAddressFromGuid(app, it.storedSyncDeviceType.guid),
                        ),
                )
            }.toMutableList<SyncDeviceAdapterListItem>().apply {
                // An empty device list gets no AdditionalDevice row at all in blinded mode.
                if (isNotEmpty()) {
                    add(SyncDeviceAdapterListItem.AdditionalDevice)
                }
            }
        } else {
            // The sort is by a Boolean descending, and true sorts after false, so ACTIVE and READY
            // rows come first. Because the sort is stable, rows keep their resolveOrdering order
            // within each half. For example, [SET_UP a, ACTIVE b, SYNC c, READY d] becomes [b, d,
            // a, c].
            deviceViews.sortedByDescending { item ->
                when (getConnectivityLabel(app, item.storedSyncDeviceType)) {
                    ConnectionString.ACTIVE, ConnectionString.READY -> true
                    else -> false
                }
            }.map {
                SyncDeviceAdapterListItem.DeviceView(
                    device = it,
                    connectivityData =
                        SyncDeviceConnectivityData(
                            getConnectivityStatus(app, it.storedSyncDeviceType),
                            getConnectivityLabel(app, it.storedSyncDeviceType),
                        ),
                    bleCommunicationError =
                        AppPreferences.getBleCommunicationError(
                            app,
                            it.storedSyncDeviceType.syncDeviceType,
                            BleMeterStorageManager.getAddressFromGuid(app, it.storedSyncDeviceType.guid),
                        ),
                )
            }.apply {
                // Returns the list at once. Any Fensalor data is fetched afterwards in a
                // coroutine, so the caller sees the rows without it.
                fetchFensalorDeviceData(this)
            }
        }
    }

    /**
     * Despite returning a list, this also deletes each legacy account from storage and marks it
     * inactive with the current GMT time. It does so only when a Dexcom cloud type is available
     * and connected. Otherwise it returns an empty list and nothing changes.
     */
    private fun findLegacyDexcomAccountsToRemove(legacyDexcomAccounts: List<SyncDeviceListModel>): List<SyncDeviceListModel> {
        val accountsToRemove = ArrayList<SyncDeviceListModel>()
        if (legacyDexcomAccounts.isNotEmpty()) {
            val availableDexcomCloudSyncDeviceType = DeviceListManager.getAvailableDexcomCloudSyncDeviceType(app)
            if (availableDexcomCloudSyncDeviceType != null &&
                DeviceListManager.isCloudConnected(app, availableDexcomCloudSyncDeviceType)
            ) {
                for (account in legacyDexcomAccounts) {
                    val storedSyncDeviceType = account.storedSyncDeviceType
                    SyncDeviceStorageManager.removeDevice(app, storedSyncDeviceType!!)
                    storedSyncDeviceType.guid?.let {
                        AppPreferences.setInactiveDevice(app, InactiveDevice(it, DateUtil.nowGMT.time))
                    }
                    accountsToRemove.add(account)
                }
            }
        }
        return accountsToRemove
    }

    /**
     * Only rows whose type has a Fensalor device type are passed on. withIndex keeps each row's
     * position in the full list.
     */
    private fun fetchFensalorDeviceData(list: List<SyncDeviceAdapterListItem.DeviceView>) {
        val deviceViews =
            list.withIndex().filter { (_, deviceView) ->
                deviceView.device.storedSyncDeviceType.syncDeviceType?.fensalorDeviceType != null
            }
        // Nothing is launched when no device has a Fensalor type.
        if (deviceViews.isEmpty()) return

        // A mutable copy of the full list is handed to the coroutine, leaving the returned list as
        // it was.
        val items =
            list.toMutableList()
        // Runs in viewModelScope, so the fetch is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            fetchFensalorDeviceData(deviceViews, items)
        }
    }

    /**
     * Splits the devices by whether their label is SET_UP and sorts each part separately. For
     * example, a SET_UP cloud account and an ACTIVE BLE meter come out as [cloud account, BLE
     * meter], because the setup part always comes first.
     */
    private fun resolveOrdering(deviceList: List<SyncDeviceListModel>): List<SyncDeviceListModel> {
        val orderedDeviceList = deviceList.toMutableList()
        val setupDeviceList = ArrayList<SyncDeviceListModel>()
        // Grab the not set up devices so they can be sorted and added first
        for (item in orderedDeviceList) {
            // Each call works out connectivity again, including a pen recall query.
            if (getConnectivityLabel(app, item.storedSyncDeviceType) == ConnectionString.SET_UP) {
                setupDeviceList.add(item)
            }
        }
        // Remove the not set up devices in order to sort the active devices
        orderedDeviceList.removeAll(setupDeviceList)

        val setupDeviceListSorted = sortDevices(setupDeviceList, true)
        val activeDeviceListSorted = sortDevices(orderedDeviceList, false)
        // Add the not-setup items first so they appear at the top of the list
        return setupDeviceListSorted + activeDeviceListSorted
    }

    /**
     * Groups the devices by connectivity type (MSB, BLE, NFC, Validic, Medtronic, Cloud and uploader),
     * sorts each group by device name and joins the groups in that order. For setup devices BLE comes
     * first and uploader devices are included.
     */
    private fun sortDevices(deviceList: List<SyncDeviceListModel>, setupDevices: Boolean): List<SyncDeviceListModel> {
        if (deviceList.isEmpty()) {
            return emptyList()
        }
        val sortedList = ArrayList<SyncDeviceListModel>()
        val cableList = ArrayList<SyncDeviceListModel>()
        val bluetoothList = ArrayList<SyncDeviceListModel>()
        val nfcList = ArrayList<SyncDeviceListModel>()
        val validicList = ArrayList<SyncDeviceListModel>()
        val medtronicList = ArrayList<SyncDeviceListModel>()
        val cloudList = ArrayList<SyncDeviceListModel>()
        val uploaderList = ArrayList<SyncDeviceListModel>()
        val listNeedToSort = ArrayList<SyncDeviceListModel>()
        // A working copy is taken so each bucket pass removes its matches. A device lands only in
        // the first bucket it matches, in the order cable, BLE, NFC, Validic, Medtronic, cloud,
        // uploader.
        listNeedToSort.addAll(deviceList)

        // If device connectivity type == MeterSyncBlue cable or USB
        for (deviceListModel in listNeedToSort) {
            if (isMsbCableDevice(deviceListModel.storedSyncDeviceType)) {
                cableList.add(deviceListModel)
            }
        }
        listNeedToSort.removeAll(cableList.toSet())

        // If device connectivity type == BLE
        for (deviceListModel in listNeedToSort) {
            if (isBluetoothDevice(deviceListModel.storedSyncDeviceType)) {
                bluetoothList.add(deviceListModel)
            }
        }
        listNeedToSort.removeAll(bluetoothList.toSet())

        // If device connectivity type == NFC
        for (deviceListModel in listNeedToSort) {
            // From here on the stored sync device type must be non-null, or the !! assertion
            // throws.
            if (isNfcDevice(deviceListModel.storedSyncDeviceType.syncDeviceType!!)) {
                nfcList.add(deviceListModel)
            }
        }
        listNeedToSort.removeAll(nfcList.toSet())

        // If device connectivity type == Validic
        for (deviceListModel in listNeedToSort) {
            if (isValidicAccount(deviceListModel.storedSyncDeviceType.syncDeviceType!!)) {
                validicList.add(deviceListModel)
            }
        }
        listNeedToSort.removeAll(validicList.toSet())

        // If device connectivity type == Medtronic (minimed)
        for (deviceListModel in listNeedToSort) {
            if (isNonValidicCloudAccount(deviceListModel.storedSyncDeviceType.syncDeviceType!!)) {
                medtronicList.add(deviceListModel)
            }
        }
        listNeedToSort.removeAll(medtronicList.toSet())

        // If device connectivity type == Cloud
        for (deviceListModel in listNeedToSort) {
            if (isCloudAccount(deviceListModel.storedSyncDeviceType.syncDeviceType!!)) {
                cloudList.add(deviceListModel)
            }
        }
        listNeedToSort.removeAll(cloudList.toSet())

        // If the transport type is an uploader device type
        for (deviceListModel in listNeedToSort) {
            if (isUploaderDevice(deviceListModel.storedSyncDeviceType.syncDeviceType!!)) {
                uploaderList.add(deviceListModel)
            }
        }
        listNeedToSort.removeAll(uploaderList.toSet())

        // Remaining Contour Next One devices are grouped with the MSB cable devices
        for (deviceListModel in listNeedToSort) {
            // This pass does not remove its matches from listNeedToSort. Any device left after it
            // is in no returned group.
            if (deviceListModel.storedSyncDeviceType.syncDeviceType.isContourNextOne()) {
                cableList.add(deviceListModel)
            }
        }

        // Only the cloud bucket gets locally stored sync timestamps, and they are set before
        // sorting.
        addTimeStamps(cloudList)

        val sortByDeviceName: Comparator<SyncDeviceListModel> = SortByDeviceName()

        // Sort each set of device connectivity types individually
        cableList.sortWith(sortByDeviceName)
        bluetoothList.sortWith(sortByDeviceName)
        nfcList.sortWith(sortByDeviceName)
        validicList.sortWith(sortByDeviceName)
        medtronicList.sortWith(sortByDeviceName)
        cloudList.sortWith(sortByDeviceName)
        uploaderList.sortWith(sortByDeviceName)

        // Now that each connectivity type is sorted individually, they'll be added to a default
        // list in order of expected connectivity type preference
        if (setupDevices) {
            sortedList.addAll(bluetoothList)
            sortedList.addAll(cableList)
            sortedList.addAll(uploaderList)
        } else {
            sortedList.addAll(cableList)
            sortedList.addAll(bluetoothList)
        }
        sortedList.addAll(nfcList)
        sortedList.addAll(validicList)
        sortedList.addAll(medtronicList)
        sortedList.addAll(cloudList)

        return sortedList
    }

    /**
     * Mutates the models in place, so the timestamps show in the rows built from these same
     * objects. Types other than the two handled keep whatever timestamp they already had.
     */
    private fun addTimeStamps(deviceList: List<SyncDeviceListModel>) {
        for (d in deviceList) {
            // Sets the last sync timestamp for cloud accounts that keep it locally
            when (d.storedSyncDeviceType.syncDeviceType) {
                SyncDeviceType.SENSEONICS_EVERSENSE_ACCOUNT -> d.lastSyncTimestamp = AppPreferences.getEversenseLastSyncTimestamp(app)
                SyncDeviceType.OMNIPOD_DASH_CLOUD -> d.lastSyncTimestamp = AppPreferences.getOmnipodDashCloudSyncTimestamp(app)
                else -> { // no-op
                }
            }
        }
    }

    /**
     *
     * isMsbCableDevice
     *
     * @return true if the SyncDeviceType is a MicroController device or syncs over USB.
     */
    private fun isMsbCableDevice(deviceType: StoredSyncDeviceType): Boolean =
        deviceType.syncDeviceType?.transportType == TransportType.MICROCONTROLLER ||
            deviceType.syncDeviceType.doesUseUSB(app, deviceType.guid ?: "")

    /**
     *
     * isValidicAccount
     *
     * @return true if the SyncDeviceType is using Validic transport type.
     */
    private fun isValidicAccount(deviceType: SyncDeviceType): Boolean = deviceType.transportType == TransportType.VALIDIC

    /**
     *
     * isCloudAccount
     *
     * @return true if the SyncDeviceType is using [TransportType.CLOUD] transport type.
     */
    private fun isCloudAccount(deviceType: SyncDeviceType): Boolean = deviceType.transportType == TransportType.CLOUD

    /**
     * Matches TransportType.MEDTRONIC only, which fills the medtronicList bucket in sortDevices.
     */
    private fun isNonValidicCloudAccount(deviceType: SyncDeviceType): Boolean = deviceType.transportType == TransportType.MEDTRONIC

    /**
     *
     * isNfcDevice
     *
     * @return true if the SyncDeviceType uses NFC.
     */
    private fun isNfcDevice(deviceType: SyncDeviceType): Boolean = deviceType.usesNfc()

    /**
     *
     * isBluetoothDevice
     *
     * @return true if the device syncs over Bluetooth.
     */
    private fun isBluetoothDevice(deviceType: StoredSyncDeviceType): Boolean {
        return deviceType.syncDeviceType.doesUseBluetooth(app, deviceType.guid ?: "")
    }

    /**
     * Handles the result of a device-selection screen. It stores and processes the requested
     * devices, asks for a refresh, and then, only for a single requested type, routes it to
     * Validic, a cloud flow, an uploader tutorial or a sync.
     */
    fun handleRequestedDevices(
        context: Context,
        data: Intent,
        skin: Skin?,
    ) {
        // The stored device types are read before processRequestedDevices runs. The contains check
        // below uses this earlier set.
        val deviceList = SyncDeviceStorageManager.getDevices(app)
        val (devices, serialNumbers, bonusAccessoriesUpdated, activeMscDeviceList) =
            DeviceSyncUtil.processRequestedDevices(context, data, true)
        // The refresh is posted before any dialog or flow, so the list is rebuilt first.
        action.setValue(SyncSplashActivityActions.RefreshList)

        if (bonusAccessoriesUpdated) {
            action.setValue(SyncSplashActivityActions.ShowAvivaAlreadyPairedDialog)
        }
        // Routing continues only for exactly one requested type and only when bonus accessories
        // were not updated. Two or more types end here after the refresh.
        if (devices.size == 1 && !bonusAccessoriesUpdated) {
            val typeStringName = devices[0]
            val type = SyncDeviceType.fromString(typeStringName)
            // Falls back to SelectedDeviceType.NONE when no active MSC entry has the same type
            // name.
            val selectedDeviceType = activeMscDeviceList.find { it.syncDeviceType?.name == type.name } ?: SelectedDeviceType.NONE

            // multiple types that have a selection screen
            val multipleBleSupport = type.supportsMultipleBleMeter() || type.usesNfc() || type.supportsMultipleUsbMeter()
            val isSyncFlow = data.getBooleanExtra("sync_flow", false)
            var isExistingMeterAlreadyPaired = false
            val inactiveDevices = AppPreferences.getAllInactiveDevices(app)
            val inactiveDeviceGuids =
                inactiveDevices.map { device ->
                    device.guid
                }
            // Looks for a stored meter of this type. Meters with inactive guids and those whose
            // model is in the listed exclusions are skipped. A SQLException leaves the flag false.
            try {
                val meters =
                    DatabaseHelper.getHelper(app).meterDao.queryBuilder().where().notIn("_id", inactiveDeviceGuids)
                        .and()
                        .notIn("model", listOf("SimuTron6000", "N", "N POP", "Dummy device"))
                        .query()
                if (meters.isNotEmpty()) {
                    for (m in meters) {
                        val meterType = DeviceListManager.getByName(app, m.name)
                        if (meterType == type) {
                            isExistingMeterAlreadyPaired = true
                        }
                    }
                }
            } catch (se: SQLException) {
                se.printStackTrace()
            }
            // Validic types take precedence, then cloud tutorial types, then uploader tutorials.
            // Since && binds tighter than ||, a sync starts when the type is neither stored nor
            // already paired, or when it supports multiple meters, or when the intent marks a sync
            // flow. For example, a stored single-meter type outside a sync flow falls through with
            // no action.
            when (type.transportType) {
                TransportType.VALIDIC -> action.setValue(SyncSplashActivityActions.StartActivityForResult(ConnectAppsActivity::class.java, Intent().apply { putExtra("sync_device_type", type); putExtra("skin", skin) }, 23))
                else -> if (type.usesCloudConnectionTutorialFlow()) {
                    // Passes true to op5ConnectionCallback here, whereas
                    // startCloudFlowForSyncDeviceType passes false.
                    SyncActivityViewModel.startCloudFlow(app, type, cloudV3ConnectionCallback(type), cloudV2ConnectionCallback(type), op5ConnectionCallback(true))
                } else if (DeviceSyncUtil.shouldShowUploaderTutorial(app, type)) {
                    SyncActivityViewModel.showUploaderActivity(context, skin, type)
                } else if (!deviceList.contains(type) &&
                    !isExistingMeterAlreadyPaired ||
                    multipleBleSupport ||
                    isSyncFlow
                ) {
                    SyncActivityViewModel.sync(
                        context = context,
                        type = type,
                        guid = serialNumbers.firstOrNull(),
                        skin = skin,
                        selectedDeviceType = selectedDeviceType,
                    )
                }
            }
        }
    }

    /**
     * Launched in viewModelScope, so the tutorial step ends if the ViewModel is cleared first.
     */
    fun handleShowTutorialAfterDeviceError(
        context: Context,
        intent: Intent?,
        skin: Skin?,
    ) {
        viewModelScope.launch {
            showTutorialAfterDeviceError(
                data = intent,
                context = context,
                skin = skin,
            )
        }
    }

    /**
     * Starts the flow directly on the activity instead of posting an action, using request code 22
     * like host mode.
     */
    fun startNewDeviceFlow(activity: FragmentActivity) {
        FlowCoordinator.startForResult(app.addNewDevicesFlow(), activity, 22)
    }

    /**
     * Dispatches a tap or an automatic sync. Validic goes to ConnectAppsActivity. Cloud-tutorial
     * types branch on their current label. Uploader types show the tutorial. A paired Accu-Chek
     * blocks other BLE Accu-Chek types. Everything else syncs.
     */
    fun syncDevice(
        context: Context,
        storedType: StoredSyncDeviceType,
        skin: Skin? = null,
        tutorialSelectedScreen: TutorialSelectedScreen? = null,
        fensalorDeviceData: FensalorDeviceData? = null,
    ) {
        if (storedType.syncDeviceType?.transportType == TransportType.VALIDIC) {
            action.setValue(SyncSplashActivityActions.StartActivityForResult(ConnectAppsActivity::class.java, Intent().apply { putExtra("sync_device_type", storedType.syncDeviceType); putExtra("skin", skin) }, 23))
        } else if (storedType.syncDeviceType?.usesCloudConnectionTutorialFlow() == true) {
            // Branches below may set a title and message. A dialog is shown only when both end up
            // set.
            var dialogTitle: Int? = null
            var dialogMessage: Int? = null
            when (getConnectivityLabel(app, storedType)) {
                // For a SET_UP label, Dexcom goes through handleRequestedDevices, Hedia opens the
                // deactivated screen, and every other type starts its cloud flow.
                ConnectionString.SET_UP ->
                    storedType.syncDeviceType?.let {
                        when (it) {
                            SyncDeviceType.DEXCOM_ACCOUNT ->
                                addV3DexcomCloudConnectionAndStartFlow(
                                    skin,
                                )
                            SyncDeviceType.HEDIA_CLOUD ->
                                action.setValue(SyncSplashActivityActions.StartActivity(HediaDeactivatedActivity::class.java, Intent()))
                            else -> startCloudFlowForSyncDeviceType(it)
                        }
                    }
                ConnectionString.ACTIVE -> {
                    // An active V3 connection opens the Hedia flow, or the generic cloud flow when
                    // a stored cloud connection exists. With no stored connection nothing happens.
                    if (storedType.syncDeviceType?.isV3CloudConnection() == true) {
                        if (storedType.syncDeviceType == SyncDeviceType.HEDIA_CLOUD) {
                            action.setValue(SyncSplashActivityActions.StartFlow(app.hediaConnectionFlow(context), Bundle()))
                        } else if (DeviceListManager.getCloudConnection(app, storedType.syncDeviceType!!) != null) {
                            action.setValue(SyncSplashActivityActions.StartFlow(app.cloudConnectionFlow(storedType.syncDeviceType!!), Bundle()))
                        }
                    } else {
                        when (storedType.syncDeviceType) {
                            SyncDeviceType.DEXCOM_ACCOUNT -> {
                                dialogTitle = R.string.dexcom_is_active
                                dialogMessage = R.string.already_connected_to_dexcom_message
                            }
                            SyncDeviceType.SMART_METER_IGLUCOSE -> {
                                dialogTitle = R.string.iglucose_active
                                dialogMessage = R.string.iglucose_active_msg
                            }
                            SyncDeviceType.OMNIPOD_DASH_CLOUD -> {
                                dialogTitle = R.string.omnipod_dash_cloud_connected_title
                                dialogMessage = R.string.omnipod_dash_cloud_connected_msg
                            }
                            SyncDeviceType.SENSEONICS_EVERSENSE_ACCOUNT -> {
                                dialogTitle = R.string.eversense_account
                                dialogMessage = R.string.already_connected_to_eversense_message
                            }
                            SyncDeviceType.INSULET_OMNIPOD_5_CLOUD ->
                                storedType.syncDeviceType?.let {
                                    startCloudFlowForSyncDeviceType(it)
                                }
                            else -> {}
                        }
                    }
                }
                // A pending Omnipod 5 connection restarts its cloud flow. Pending Dash gets a
                // dialog, and other pending types get nothing.
                ConnectionString.PENDING -> {
                    if (storedType.syncDeviceType == SyncDeviceType.OMNIPOD_DASH_CLOUD) {
                        dialogTitle = R.string.omnipod_dash_cloud_pending_title
                        dialogMessage = R.string.omnipod_dash_cloud_pending_msg
                    } else if (storedType.syncDeviceType == SyncDeviceType.INSULET_OMNIPOD_5_CLOUD) {
                        storedType.syncDeviceType?.let {
                            startCloudFlowForSyncDeviceType(it)
                        }
                    }
                }
                else -> {}
            }

            if (dialogMessage != null && dialogTitle != null) {
                showDialog(dialogTitle, dialogMessage)
            }
        } else if (DeviceSyncUtil.shouldShowUploaderTutorial(app, storedType.syncDeviceType!!)) {
            SyncActivityViewModel.showUploaderActivity(context, skin, storedType.syncDeviceType!!, false, null, null)
        } else if ((getConnectivityLabel(app, storedType) != ConnectionString.ACTIVE) &&
            SyncDeviceType.isBleAccuChek(storedType.syncDeviceType) &&
            BlePairingUtility.isAccuChekPaired(app)
        ) {
            action.setValue(SyncSplashActivityActions.ShowAvivaAlreadyPairedDialog)
        } else {
            // Set before SyncActivityViewModel.sync is called, so the flag is already true during
            // the call.
            syncStarted = true
            SyncActivityViewModel.sync(
                context = context,
                type = storedType.syncDeviceType!!,
                guid = storedType.guid,
                skin = skin,
                tutorialSelectedScreen = tutorialSelectedScreen,
                fensalorDeviceData = fensalorDeviceData,
            )
        }
    }

    fun resetSyncStarted() {
        if (syncStarted) {
            syncStarted = false
        }
    }

    /**
     * Turns the available Dexcom cloud type into a one-item deviceList intent and sends it through
     * handleRequestedDevices. Because exactly one type is requested, that method's single-device
     * routing applies. When no type is available, nothing happens.
     */
    private fun addV3DexcomCloudConnectionAndStartFlow(skin: Skin?) {
        val availableDexcomSyncDeviceType = DeviceListManager.getAvailableDexcomCloudSyncDeviceType(app)

        availableDexcomSyncDeviceType?.let {
            val deviceListToPass = arrayOf(availableDexcomSyncDeviceType.toString())
            val intent =
                Intent().apply {
                    putExtra("deviceList", deviceListToPass)
                }
            handleRequestedDevices(app, intent, skin)
        }
    }

    /**
     * The three callbacks are built now and invoked later. Each posts its own kind of action.
     */
    private fun startCloudFlowForSyncDeviceType(syncDeviceType: SyncDeviceType) {
        CloudConnectionUtil.startCloudFlowForSyncDeviceType(
            app,
            syncDeviceType,
            cloudV3ConnectionCallback(syncDeviceType),
            cloudV2ConnectionCallback(syncDeviceType),
            op5ConnectionCallback(false),
        )
    }

    /**
     * The returned lambda captures the type and posts the cloud connection flow only when invoked.
     */
    private fun cloudV3ConnectionCallback(syncDeviceType: SyncDeviceType): () -> Unit =
        {
            action.setValue(
                SyncSplashActivityActions.StartFlow(
                    app.cloudConnectionFlow(syncDeviceType),
                    Bundle(),
                ),
            )
        }

    /**
     * Opens CloudAccountActivity, identifying the account by the type's uniqueName.
     */
    private fun cloudV2ConnectionCallback(syncDeviceType: SyncDeviceType): () -> Unit =
        {
            action.setValue(
                SyncSplashActivityActions.StartActivity(
                    CloudAccountActivity::class.java,
                    Intent().apply { putExtra("cloudType", syncDeviceType.uniqueName) },
                ),
            )
        }

    /**
     * The flag is captured into the lambda and passed to the Op5 flow when it is invoked.
     */
    private fun op5ConnectionCallback(ignoreConnectionStatus: Boolean): () -> Unit =
        {
            action.setValue(
                SyncSplashActivityActions.StartFlow(
                    app.Op5ConnectionFlow(
                        ignoreConnectionStatus,
                    ),
                    Bundle(),
                ),
            )
        }

    /**
     * Carries the type, serial number, error type and guid to DeviceErrorActivity, using request
     * code 41.
     */
    private fun showDeviceError(
        activity: FragmentActivity,
        deviceView: SyncDeviceAdapterListItem.DeviceView,
        deviceErrorType: DeviceErrorType,
    ) {
        val intent =
            Intent(activity, DeviceErrorActivity::class.java).apply {
                putExtra("sync_device_type", deviceView.device.storedSyncDeviceType.syncDeviceType)
                putExtra("device_serial_number", deviceView.device.storedSyncDeviceType.serialNumber)
                putExtra("device_error_type", deviceErrorType)
                putExtra("event_guid", deviceView.device.storedSyncDeviceType.guid)
            }

        action.setValue(
            SyncSplashActivityActions.StartActivityForResult(
                DeviceErrorActivity::class.java,
                intent,
                41,
            ),
        )
    }

    /**
     * For device rows, a BLE communication error takes precedence over a recall, and a recall over
     * syncing. The AdditionalDevice row opens the add-device flow, and any other item is ignored.
     */
    fun parseListItemClick(
        activity: FragmentActivity,
        type: SyncDeviceAdapterListItem,
        position: Int,
    ) {
        when (type) {
            is SyncDeviceAdapterListItem.DeviceView -> {
                if (type.bleCommunicationError != null) {
                    showDeviceError(
                        activity,
                        type,
                        DeviceErrorType.BLE_COMMUNICATION,
                    )
                } else {
                    if (type.connectivityData.connectedStatus == ConnectedStatus.RECALLED) {
                        showDeviceError(activity, type, DeviceErrorType.RECALL)
                    } else {
                        syncDevice(
                            activity,
                            type.device.storedSyncDeviceType,
                            activity.intent.getSerializableExtra("skin") as? Skin,
                            fensalorDeviceData = type.fensalorDeviceData,
                        )
                    }
                }
            }

            SyncDeviceAdapterListItem.AdditionalDevice -> startNewDeviceFlow(activity)

            else -> {}
        }
    }

    private fun isUploaderDevice(deviceType: SyncDeviceType): Boolean = deviceType.transportType == TransportType.UPLOADER

    /**
     * removeDevice
     *
     * Removes a StoredSyncDeviceType object.
     *
     * If the device is iGlucose and still connected, the user is asked to disconnect it first and the
     * device is only removed after the disconnect.
     *
     * Bluetooth devices are unpaired; if the device was paired the user is told that it is now unpaired.
     *
     * If the user is connected to Medtronic or Validic, a dialog asks them to disconnect before the
     * account can be deleted.
     *
     * Otherwise the device is removed from storage, marked inactive and the selected devices are synced.
     *
     * @param storedSyncDeviceType
     */
    fun removeDevice(
        context: Context,
        storedSyncDeviceType: StoredSyncDeviceType,
    ) {
        var isBleDevice = false
        when {
            // A connected iGlucose meter is not removed here. The user confirms first, and removal
            // continues only after disconnectIGlucose. If the meter row is missing, the method
            // returns with no change.
            storedSyncDeviceType.syncDeviceType == SyncDeviceType.SMART_METER_IGLUCOSE ->
                if (isIGlucoseConnected(context, storedSyncDeviceType.guid ?: "")) {
                    // confirm that the current device is no longer connected in preparation to delete
                    val iGlucoseDevice =
                        getIGlucoseMeter(context, storedSyncDeviceType.guid ?: "")
                            ?: // meterToDelete not found. possibly another device type. do nothing
                            return
                    showDialog(
                        R.string.iglucose_is_connected,
                        R.string.iglucose_disconnect,
                        R.string.remove,
                        { disconnectIGlucose(context, iGlucoseDevice.serialNumber, storedSyncDeviceType) },
                        R.string.cancel,
                        null,
                    )
                    return
                }
        }
        // NO_METER skips the unpair and removed-flag step.
        if (storedSyncDeviceType.syncDeviceType != SyncDeviceType.NO_METER) {
            handleValidSyncDeviceTypeRemoval(context, storedSyncDeviceType.syncDeviceType, storedSyncDeviceType)
        }
        // For BLE types other than Accu-Chek, isBleDevice becomes true when the guid was among the
        // synced guids. That skips the plain storage removal below.
        if (storedSyncDeviceType.syncDeviceType != null &&
            isBluetoothDevice(storedSyncDeviceType) &&
            !SyncDeviceType.isAccuChek(storedSyncDeviceType.syncDeviceType)
        ) {
            isBleDevice =
                handleNonAccuCheckBleDevice(
                    context,
                    storedSyncDeviceType.syncDeviceType!!,
                    storedSyncDeviceType,
                )
        }
        if (storedSyncDeviceType.syncDeviceType?.transportType == TransportType.VALIDIC ||
            storedSyncDeviceType.syncDeviceType?.transportType == TransportType.MEDTRONIC
        ) {
            // This local action shadows the property, so the post needs this.action. A returned
            // dialog means the account is still connected, and removal stops before marking it
            // inactive or syncing.
            val action = handleValidicOrMedtronicRemove(context, storedSyncDeviceType.syncDeviceType!!, storedSyncDeviceType)
            if (action != null) {
                this.action.setValue(action)
                return
            }
        } else {
            if (!isBleDevice) {
                SyncDeviceStorageManager.removeDevice(context, storedSyncDeviceType)
            }
        }
        // Devices without a guid are never marked inactive.
        if (storedSyncDeviceType.guid != null) {
            putToInactive(context, storedSyncDeviceType)
        }

        // Runs after every completed removal, followed by a list refresh.
        ServerSyncUtility.syncSelectedDevices(context, null)
        action.setValue(SyncSplashActivityActions.RefreshList)
    }

    /**
     * A Bluetooth type is unpaired by removing its stored BLE address, and the user is told only
     * if it was paired. Otherwise the Omnipod 5 connected flag is cleared for that type. Both
     * paths mark the type's uniqueName as removed.
     */
    private fun handleValidSyncDeviceTypeRemoval(
        context: Context,
        syncDeviceType: SyncDeviceType?,
        deviceToRemove: StoredSyncDeviceType,
    ) {
        if (syncDeviceType != null &&
            syncDeviceType.doesUseBluetooth(
                app,
                deviceToRemove.guid ?: "",
            )
        ) {
            if (BleMeterStorageManager.isStoredDeviceTypePaired(context, deviceToRemove)) {
                showDialog(R.string.empty, R.string.device_now_unpaired)
            }
            BleMeterStorageManager.removeBleMeterAddress(
                context,
                deviceToRemove,
                DefaultUnpairBleHandler,
                BleSyncService::class.java,
            )
            AppPreferences.setDeviceRemoved(context, syncDeviceType.uniqueName, true)
        } else {
            when (syncDeviceType) {
                SyncDeviceType.INSULET_OMNIPOD_5_CLOUD -> AppPreferences.setOmnipod5Connected(context, false)
                else -> {
                }
            }
            AppPreferences.setDeviceRemoved(context, syncDeviceType!!.uniqueName, true)
        }
    }

    /**
     * A null guid counts as not recalled. Otherwise the pen with that _id is recalled when its
     * recalledTimestamp is set.
     */
    private fun isDeviceRecalled(deviceGuid: String?): Boolean =
        deviceGuid?.run {
            val pen =
                DatabaseHelper.getHelper(app).penDao.queryBuilder().where().eq(
                    "_id",
                    this,
                ).queryForFirst() as GKInsulinPen?
            pen?.recalledTimestamp != null
        } ?: false

    private fun getConnectivityStatus(
        context: Context,
        deviceType: StoredSyncDeviceType,
    ): ConnectedStatus {
        val syncDeviceType = deviceType.syncDeviceType
        val guid = deviceType.guid
        // Matched by guid. When guid is null, this matches a Fensalor device whose guid is also
        // null.
        val foundDevice = fensalorDeviceManager.devices.value.firstOrNull { it.guid == guid }

        // Order matters here. A recalled pen shows RECALLED even when a Fensalor device or another
        // source reports a status. A Fensalor match wins over every transport-specific check
        // below.
        return when {
            isDeviceRecalled(guid) -> ConnectedStatus.RECALLED

            foundDevice != null -> foundDevice.getConnectivityStatus()

            // Validic and Medtronic statuses come from stored link state, not from device
            // availability.
            syncDeviceType?.transportType == TransportType.VALIDIC ->
                when (SyncDeviceStorageManager.getValidicStatus(context, syncDeviceType)) {
                    true -> ConnectedStatus.CONNECTED
                    false -> ConnectedStatus.DISCONNECTED
                }

            syncDeviceType?.transportType == TransportType.MEDTRONIC ->
                when (AppPreferences.isCarelinkLinked(context)) {
                    true -> ConnectedStatus.CONNECTED
                    false -> ConnectedStatus.DISCONNECTED
                }

            syncDeviceType == SyncDeviceType.SMART_METER_IGLUCOSE ->
                when (isIGlucoseConnected(context, guid ?: "")) {
                    true -> ConnectedStatus.CONNECTED
                    false -> ConnectedStatus.DISCONNECTED
                }

            else -> {
                // A cloud account without a known status falls through to the checks below
                val cloudStatus =
                    if (syncDeviceType?.transportType == TransportType.CLOUD) {
                        // A null cloud status lets cloud accounts fall through to the Bluetooth
                        // and availability checks.
                        CloudConnectionUtil.getConnectivityStatus(context, syncDeviceType)
                    } else {
                        null
                    }
                when {
                    cloudStatus != null -> cloudStatus

                    syncDeviceType?.doesUseBluetooth(app, guid ?: "") == true ->
                        getBluetoothConnectivityStatus(context, syncDeviceType, guid)

                    else -> getStatusByAvailability(context, syncDeviceType, deviceType)
                }
            }
        }
    }

    /**
     * Scans the stored BLE meter addresses for the first one that matches. Accu-Chek types match
     * on type alone, and other types need the address's guid to equal this one. For example, with
     * addresses [other type, same non-Accu-Chek type with the same guid], the first gives null and
     * the second gives CONNECTED. With no match, the result is NOT_PAIRED.
     */
    private fun getBluetoothConnectivityStatus(
        context: Context,
        syncDeviceType: SyncDeviceType?,
        guid: String?,
    ): ConnectedStatus {
        // Get the addresses of all paired meters
        val addresses = AppPreferences.getBleMeters(context)!!
        // iterate addresses to find the devices bonded with the current app
        return if (addresses.isNotEmpty()) {
            // The stored meter list must be non-null, or the !! above throws.
            addresses.firstNotNullOfOrNull { address ->
                val addressSyncDeviceType =
                    BleMeterStorageManager.getSyncDeviceForAddress(context, address)
                val addressGuid = StoredBleAddress(context, address).guid

                // if we've gotten this far, then the current device is paired but only connected if
                // the type (accuChek family vs everything else) is the same. For non-accuChek
                // devices, also check guids
                when {
                    addressSyncDeviceType == syncDeviceType && SyncDeviceType.isAccuChek(addressSyncDeviceType) ->
                        ConnectedStatus.CONNECTED

                    addressSyncDeviceType == syncDeviceType &&
                        !SyncDeviceType.isAccuChek(addressSyncDeviceType) &&
                        addressGuid == guid ->
                        ConnectedStatus.CONNECTED

                    else -> null
                }
            } ?: ConnectedStatus.NOT_PAIRED
        } else {
            // no addresses found, current device isn't paired
            ConnectedStatus.NOT_PAIRED
        }
    }

    /**
     * Reports CONNECTED when the transport receiver sees the meter as available. Otherwise
     * Bluetooth types are NOT_PAIRED and all others, including a null type, are DISCONNECTED.
     */
    private fun getStatusByAvailability(
        context: Context,
        syncDeviceType: SyncDeviceType?,
        deviceType: StoredSyncDeviceType,
    ): ConnectedStatus {
        return if (syncDeviceType?.let {
                TransportStatusReceiver.getInstance()
                    .isMeterAvailable(syncDeviceType, context, true)
            } == true
        ) {
            ConnectedStatus.CONNECTED
        } else {
            if (syncDeviceType?.doesUseBluetooth(app, deviceType.guid ?: "") == true) {
                ConnectedStatus.NOT_PAIRED
            } else {
                ConnectedStatus.DISCONNECTED
            }
        }
    }

    /**
     * Turns the status into a label. An MSC-transport type that is not a test device always needs
     * setup while no MeterSyncBlue is paired. A connected device, or any TEST-manufacturer device,
     * is ACTIVE for Medtronic, Validic, Bluetooth and cloud types and READY otherwise. For
     * example, a connected USB meter shows READY, and a disconnected cloud account shows SET_UP.
     */
    private fun getConnectivityLabel(
        context: Context,
        deviceType: StoredSyncDeviceType,
    ): ConnectionString {
        val syncDeviceType = deviceType.syncDeviceType
        val deviceStatus = getConnectivityStatus(context, deviceType)
        return when {
            !BlePairingUtility.isMeterSyncBluePaired(context) &&
                syncDeviceType?.transportType == TransportType.MICROCONTROLLER &&
                syncDeviceType != null && !syncDeviceType.isTestDevice() ->
                ConnectionString.SET_UP

            // RECALLED and any other unconnected status not named below map to SET_UP.
            deviceStatus != ConnectedStatus.CONNECTED && syncDeviceType?.manufacturer != SyncDeviceManufacturer.TEST ->
                if (deviceStatus == ConnectedStatus.DISCONNECTED) {
                    if (syncDeviceType?.transportType ==
                        TransportType.MEDTRONIC ||
                        syncDeviceType?.transportType == TransportType.VALIDIC ||
                        syncDeviceType?.transportType == TransportType.CLOUD ||
                        syncDeviceType?.transportType == TransportType.UPLOADER
                    ) {
                        ConnectionString.SET_UP
                    } else {
                        ConnectionString.SYNC
                    }
                } else if (deviceStatus == ConnectedStatus.NOT_PAIRED) {
                    ConnectionString.SET_UP
                } else if (deviceStatus == ConnectedStatus.PENDING) {
                    ConnectionString.PENDING
                } else {
                    ConnectionString.SET_UP
                }

            syncDeviceType?.transportType == TransportType.MEDTRONIC ||
                syncDeviceType?.transportType == TransportType.VALIDIC ->
                ConnectionString.ACTIVE

            syncDeviceType?.doesUseBluetooth(app, deviceType.guid ?: "") == true ->
                ConnectionString.ACTIVE

            syncDeviceType?.transportType == TransportType.CLOUD ->
                ConnectionString.ACTIVE

            else -> {
                ConnectionString.READY
            }
        }
    }

    /**
     * Uses the Validic status for Validic types and the CareLink link state for all others. If the
     * chosen one is connected, a disconnect-first dialog is returned naming the model for
     * MINIMED_CONNECT and the uniqueName otherwise. If not, the device is removed and null tells
     * the caller to continue.
     */
    private fun handleValidicOrMedtronicRemove(
        context: Context,
        syncDeviceType: SyncDeviceType,
        storedSyncDeviceType: StoredSyncDeviceType,
    ): SyncSplashActivityActions? {
        val validicStatus = SyncDeviceStorageManager.getValidicStatus(context, syncDeviceType)
        val medtronicConnected = AppPreferences.isCarelinkLinked(context)
        if (if (isValidicAccount(syncDeviceType)) validicStatus else medtronicConnected) {
            return SyncSplashActivityActions.ShowDialog(
                "",
                String.format(
                    context.getString(R.string.disconnect_validic_before_delete),
                    if (syncDeviceType == SyncDeviceType.MINIMED_CONNECT) {
                        DeviceListManager.brandModelPairFrom(syncDeviceType, context).model
                    } else {
                        syncDeviceType.uniqueName
                    },
                ),
            )
        } else {
            SyncDeviceStorageManager.removeDevice(context, storedSyncDeviceType)
        }
        // return null if action isn't need from the caller;
        return null
    }

    /**
     * Always removes the device's guid from storage. It returns true only when that guid was also
     * in the synced BLE guid list, which is then cleared of it.
     */
    private fun handleNonAccuCheckBleDevice(
        context: Context,
        syncDeviceType: SyncDeviceType,
        storedSyncDeviceType: StoredSyncDeviceType,
    ): Boolean {
        var actionRequired: Boolean
        SyncDeviceStorageManager.removeDeviceGuid(context, storedSyncDeviceType)
        if (BleMeterStorageManager.getSyncedGuid(context, syncDeviceType)
                .contains(storedSyncDeviceType.guid)
        ) {
            BleMeterStorageManager.removeSyncedDeviceGuid(context, storedSyncDeviceType)
            actionRequired = true
        } else {
            actionRequired = false
        }
        return actionRequired
    }

    /**
     * Function to check if an iGlucose meter is still connected.
     *
     * @param context Android Application Context
     * @param guid Guid of iGlucose meter that had been previously connected.
     * @return boolean
     */
    private fun isIGlucoseConnected(
        context: Context,
        guid: String,
    ): Boolean {
        try {
            val meter =
                DatabaseHelper.getHelper(context).meterDao.queryBuilder().where().eq(
                    "_id",
                    guid,
                ).queryForFirst() as GKMeter?
            if (meter != null) {
                val iGlucoseSerialNumberSet =
                    AppPreferences.getConnectedIGlucoseDevices(context)
                // The meter counts as connected only when its serial number is in the stored set.
                // A missing row or a SQLException gives false.
                return iGlucoseSerialNumberSet.contains(meter.serialNumber)
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * handleCloudDisconnect
     *
     * Call this to handle cloud disconnection based on the type of device.
     */
    fun handleCloudDisconnect(
        context: Context,
        storedSyncDeviceType: StoredSyncDeviceType,
    ) {
        // V3 connections show a progress dialog and disconnect through the cloud connections API.
        // Other types use the per-type handling below.
        if (storedSyncDeviceType.syncDeviceType?.isV3CloudConnection() == true) {
            action.setValue(SyncSplashActivityActions.ShowProgressDialog)
            cloudConnectionsApi.disconnect(
                storedSyncDeviceType.syncDeviceType!!.toString(),
                SyncSplashViewModelHandleCloudDisconnectCallback(context, this, storedSyncDeviceType),
            )
        } else {
            when (storedSyncDeviceType.syncDeviceType) {
                // Eversense asks for confirmation before calling its disconnect API. The listed
                // account types open a support page instead, and all other types do nothing.
                SyncDeviceType.SENSEONICS_EVERSENSE_ACCOUNT ->
                    showDialog(
                        R.string.eversense_is_connected,
                        R.string.eversense_disconnect,
                        R.string.ble_disconnect,
                        { disconnectEversense(context, storedSyncDeviceType) },
                        R.string.cancel,
                        null,
                    )
                SyncDeviceType.DEXCOM_ACCOUNT ->
                    openSupportUrlInWebView(
                        context,
                        DISCONNECT_DEXCOM_SUPPORT_URL,
                    )
                SyncDeviceType.OMNIPOD_DASH_CLOUD ->
                    openSupportUrlInWebView(
                        context,
                        DISCONNECT_OMNIPOD_DASH_URL,
                    )
                SyncDeviceType.INSULET_OMNIPOD_5_CLOUD ->
                    openSupportUrlInWebView(
                        context,
                        DISCONNECT_OMNIPOD_OP5_URL,
                    )
                else -> { // no-op
                }
            }
        }
    }

    /**
     * Posts the page as a StartActivity action rather than opening it here.
     */
    private fun openSupportUrlInWebView(
        context: Context,
        url: String,
    ) {
        val intent = Intent(context, WebViewActivity::class.java)
        intent.putExtra("url", url)
        action.setValue(SyncSplashActivityActions.StartActivity(WebViewActivity::class.java, intent))
    }

    /**
     * Handler for disconnecting an Eversense account from the cloud
     *
     */
    private fun disconnectEversense(
        context: Context,
        deviceToRemove: StoredSyncDeviceType,
    ) {
        eversenseDisconnectApi.disconnect(object : ApiListener<Void?>() {
            override fun onPreExecute() {}
            override fun onSuccess(data: Void?) {
                // After a successful disconnect the device is removed through removeDevice, using
                // a new StoredSyncDeviceType built from the same type and guid. Eversense has no
                // early-return branch there, so removal goes ahead.
                removeDevice(
                    context,
                    StoredSyncDeviceType(
                        context,
                        deviceToRemove.syncDeviceType,
                        deviceToRemove.guid,
                    ),
                )
            }

            override fun onError(throwable: Throwable?) {
                // On failure nothing is removed, and only an error dialog is shown.
                showDialog(
                    R.string.eversense_account,
                    R.string.eversense_disconnect_error,
                )
            }
        })
    }

    private fun disconnectIGlucose(
        context: Context,
        serialNumber: String,
        storedSyncDeviceType: StoredSyncDeviceType,
    ) {
        // Removal after the disconnect is left to the listener, which gets this ViewModel and the
        // stored type.
        iGlucoseDisconnectApi.disconnect(
            serialNumber,
            SyncSplashViewModelDisconnectIGlucoseListener(context, serialNumber, this, storedSyncDeviceType),
        )
    }

    /**
     * Medtronic devices are marked inactive only while CareLink is unlinked. Every other
     * transport, and a null type, is always marked.
     */
    private fun putToInactive(
        context: Context,
        type: StoredSyncDeviceType,
    ) {
        when (type.syncDeviceType?.transportType) {
            TransportType.MEDTRONIC -> // for medtronic we mark the device as inactive only if it is disconnected
                if (!AppPreferences.isCarelinkLinked(context)) {
                    addToInactive(context, type)
                }

            else -> {
                addToInactive(context, type)
            }
        }
    }

    /**
     * Records the guid with the current GMT time. A null guid is skipped.
     */
    private fun addToInactive(
        context: Context,
        type: StoredSyncDeviceType,
    ) {
        type.guid?.let {
            AppPreferences.setInactiveDevice(
                context,
                InactiveDevice(it, DateUtil.nowGMT.time),
            )
        }
    }

    /**
     * Resolves the string resources here, so the posted action carries ready text. Optional
     * buttons stay null when no resource id is given.
     */
    internal fun showDialog(
        @StringRes title: Int,
        @StringRes body: Int,
        @StringRes positiveBtnText: Int? = null,
        positiveBtnAction: (() -> Unit)? = null,
        @StringRes negativeBtnText: Int? = null,
        negativeBtnAction: (() -> Unit)? = null,
    ) {
        action.setValue(
            SyncSplashActivityActions.ShowDialog(
                app.getString(title),
                app.getString(body),
                positiveBtnText?.let { app.getString(it) },
                positiveBtnAction,
                negativeBtnText?.let { app.getString(it) },
                negativeBtnAction,
            ),
        )
    }

    /**
     * Compares the two SyncDeviceType names ignoring case. A null first type compares equal to
     * anything, and a null second name compares as empty. For example, names beta and Alpha sort
     * Alpha first.
     */
    private class SortByDeviceName : Comparator<SyncDeviceListModel> {
        override fun compare(
            first: SyncDeviceListModel,
            second: SyncDeviceListModel,
        ): Int {
            val firstSyncDeviceType = first.storedSyncDeviceType.syncDeviceType
            val secondSyncDeviceType = second.storedSyncDeviceType.syncDeviceType
            var firstDeviceName: String? = null
            var secondDeviceName: String? = null
            if (firstSyncDeviceType != null && null != firstSyncDeviceType.name) {
                firstDeviceName = firstSyncDeviceType.name
                secondDeviceName = secondSyncDeviceType?.name ?: ""
            }
            return if (firstDeviceName != null) {
                firstDeviceName.compareTo(secondDeviceName ?: "", true)
            } else {
                0
            }
        }
    }

    /**
     * Support page addresses that handleCloudDisconnect opens for account types disconnected
     * outside the app.
     */
    companion object {
        private const val DISCONNECT_DEXCOM_SUPPORT_URL =
            "https://support.example/hc/en-us/articles/360001257505"
        private const val DISCONNECT_OMNIPOD_DASH_URL =
            "https://support.example/hc/en-us/articles/360006571758"
        private const val DISCONNECT_OMNIPOD_OP5_URL =
            "https://support.example/hc/articles/10721599141011"
    }
}
