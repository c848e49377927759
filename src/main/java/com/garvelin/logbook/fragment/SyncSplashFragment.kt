/*
 * Shows the user's paired sync devices in a list and routes list taps, remove and cloud-disconnect
 * actions, dialogs and activity results to SyncSplashViewModel. The device list flows from the
 * view model through onUpdateDevices into the adapter, followed by notifyDataSetChanged. Many
 * sources trigger a refresh: view model actions, storage observer callbacks, transport state
 * changes, a local broadcast, EventBus events and Fensalor device connectivity events.
 * onActivityCreated must run setUpViews before its first refreshList, because adapter and
 * onUpdateDevices are lateinit and only set there. Listeners added in onActivityCreated are
 * removed in onDestroy, and the refresh receiver registered in onResume is unregistered in
 * onPause.
 */
package com.garvelin.logbook.fragment

import org.koin.android.ext.android.get
import android.app.Activity
import android.app.Application
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import com.garvelin.devicesync.receiver.TransportStatusReceiver
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.models.CloudIntegrationSyncEvent
import com.garvelin.library.servertasks.EversenseDisconnectApi
import com.garvelin.library.servertasks.IGlucoseDisconnectApi
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.CroUtil
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.library.utilities.UserUtil
import com.garvelin.library.utilities.getConnectivityStatus
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.BleMetersListActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.adapter.sync_device.BlindedSyncDeviceScreenAdapter
import com.garvelin.logbook.adapter.sync_device.SyncDeviceAdapterListItem
import com.garvelin.logbook.adapter.sync_device.SyncDeviceScreenAdapter
import com.garvelin.logbook.model.activity.sync.SyncSplashActivityActions
import com.garvelin.logbook.ui.ShipmentTrackingView
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.logbook.utility.ShipmentTrackingUtility
import com.garvelin.logbook.utility.ToolbarUtility
import com.garvelin.logbook.viewmodel.sync.SyncSplashViewModel
import com.garvelin.mids.core.MidsManager
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.views.GarvelinBrazeContentCard
import com.garvelin.ui.views.removeSelf
import com.garvelin.util.GKConfig
import com.garvelin.util.IntentConstants
import flavor.DeferredAction
import flavor.FactoryRegistry
import flow.FlowCoordinator
import app.preferences.AppPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Observer

/**
 * Open so subclasses can swap the adapter, the empty screen or the click handling, but any adapter
 * they install must implement both nested interfaces or setUpViews fails.
 */
open class SyncSplashFragment : GarvelinBaseFragment(), TransportStatusReceiver.TransportStateChangeListener, KoinComponent {
    companion object {
        const val SPLASH_FRAGMENT_TAG = "syncSplashFragment"
    }

    /**
     * Resolved through Koin on first access, so the fragment can be constructed before the device
     * manager is used.
     */
    private val fensalorDeviceManager: DeviceManagerProtocol by inject()

    // Setting a new job cancels the previous one
    private var fensalorDeviceEventJob: Job? = null
        set(value) {
            // Assigning null also cancels the running collector, so at most one Fensalor event
            // collection runs at a time.
            field?.cancel()
            field = value
        }

    /**
     * Assigned only in initializeAndSetAdapter, so refreshList before setUpViews throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var adapter: BaseAdapter
    /**
     * Set in setUpViews to forward lists to the adapter's OnUpdateDeviceListListener.
     */
    protected lateinit var onUpdateDevices: (List<SyncDeviceAdapterListItem>) -> Unit
    protected lateinit var storedSyncDeviceTypeProvider: SyncDeviceAdapterListItemProvider

    protected var brazeContentCard: GarvelinBrazeContentCard? = null
    /**
     * Lazy because resources need an attached context; the first access happens when a content
     * card is inserted into the wrapper layout.
     */
    protected val brazeContentCardParams by lazy {
        LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT).apply {
            val margin = resources.getDimension(R.dimen.spacing_margin).toInt()
            setMargins(margin, margin, margin, margin)
        }
    }

    // Dependencies are resolved when the fragment is constructed, the view model lazily
    protected val viewModel: SyncSplashViewModel by arrayOf<Any>(
            get<Application>(),
            get<CloudConnectionsApi>(),
            get<EversenseDisconnectApi>(),
            get<IGlucoseDisconnectApi>()
    ).let { deps ->
        lazy {
            // Scoped to this fragment; the factory ignores the requested class and always builds
            // SyncSplashViewModel from the four dependencies captured above.
            ViewModelProvider(this, object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <F : ViewModel> create(clazz: Class<F>): F {
                    return FactoryRegistry.create(SyncSplashViewModel::class.java, *deps) as F
                }
            }).get(SyncSplashViewModel::class.java)
        }
    }

    /**
     * java.util.Observer registered with SyncDeviceStorageManager; both callback arguments are
     * ignored and every notification triggers a full list refresh.
     */
    val deviceStorageObserver = Observer { _, _ -> refreshList() }

    protected var progressDialog: ProgressDialog? = null

    /**
     * Registered in onResume for the "garvelin_action_refresh_device_list" action and unregistered
     * in onPause, so broadcasts only refresh while the fragment is resumed.
     */
    private val refreshListReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshList()
    }

    /**
     * Passed to both adapter types; each adapter row's remove or disconnect control arrives here
     * as a sealed action.
     */
    protected val syncScreenAdapterActionHandler: (action: SyncDeviceScreenAdapter.SyncDeviceScreenAdapterAction) -> Unit = {
        when (it) {
            is SyncDeviceScreenAdapter.SyncDeviceScreenAdapterAction.RemoveDevice -> {
                logger.i("Remove device action : ${it.deviceView.device.storedSyncDeviceType}")
                val deviceView = it.deviceView
                val storedSyncDeviceType = deviceView.device.storedSyncDeviceType
                // A SOLOSMART device with a pen type is not removed directly. It goes through a
                // sync carrying showRemoveDevice, and CAMAPS_FX likewise starts a sync
                // instead of removal.
                val isFensalorDevice = storedSyncDeviceType.syncDeviceType == SyncDeviceType.SANOFI_SOLOSMART
                        && deviceView.fensalorDeviceData?.penType != null
                if(isFensalorDevice) {
                    startRemovalOfFensalorEngineDevice(deviceView, storedSyncDeviceType)
                } else if(storedSyncDeviceType.syncDeviceType == SyncDeviceType.CAMDIAB_CAMAPS_FX) {
                    syncDevice(storedSyncDeviceType)
                } else {
                    removeDevice(storedSyncDeviceType)
                }

            }

            is SyncDeviceScreenAdapter.SyncDeviceScreenAdapterAction.CloudDisconnect -> {
                logger.i("Cloud disconnect action : ${it.storedSyncDeviceType.syncDeviceType}")
                // Disconnect work is delegated to the view model, which reports progress back
                // through the action LiveData observed in onActivityCreated.
                viewModel.handleCloudDisconnect(requireContext(), it.storedSyncDeviceType)
            }
        }
    }

    private fun checkPermissions() {
        // The view model supplies the permission list, which is spread into the varargs call.
        PermissionsUtil.checkPermissions(this, *viewModel.getNeededPermissions())
    }

    private fun checkPermissionsIfNeeded() {
        // Skipped when Bluetooth is not needed; onStart still calls checkPermissions
        // unconditionally.
        if (IcpaUtility.isBluetoothNeeded) {
            checkPermissions()
        }
    }

    private fun Context.register(
            receiver: BroadcastReceiver,
            filter: IntentFilter,
            broadcastPermission: String? = null,
            scheduler: Handler? = null
    ) {
        // ContextCompat applies the exported flag across API levels, so the receiver can also get
        // broadcasts sent from outside the app.
        ContextCompat.registerReceiver(this, receiver, filter, broadcastPermission, scheduler, ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Example: for a SOLOSMART type with guid "g1", the Fensalor manager removal and the SoloSmart
     * insulin cache clear for "g1" are launched, then the view model removal runs; a type with no
     * Fensalor mapping goes straight to the view model.
     */
    private fun removeDevice(storedSyncDeviceType: StoredSyncDeviceType) {
        storedSyncDeviceType.syncDeviceType?.fensalorDeviceType?.let {
            // `return` inside the inline `let` leaves removeDevice itself. A Fensalor type with a
            // null guid therefore skips viewModel.removeDevice as well.
            val guid = storedSyncDeviceType.guid ?: return
            // Removal from the Fensalor manager and the cache clear run asynchronously in the view
            // lifecycle scope. viewModel.removeDevice below does not wait for them.
            viewLifecycleOwner.lifecycleScope.launch {
                fensalorDeviceManager.removeDevice(guid)
                AppPreferences.removeSoloSmartInsulinSelectionCache(
                    context,
                    guid
                )
            }
        }
        // Reached for every non-Fensalor type and for Fensalor types that have a guid.
        viewModel.removeDevice(requireContext(), storedSyncDeviceType)
    }

    /**
     * Watches connectivity events for the given Fensalor rows until the first status change, then
     * refreshes the list once.
     */
    private fun observeFensalorDeviceEvents(fensalorDevices: List<SyncDeviceAdapterListItem.DeviceView>) {
        if (fensalorDevices.isEmpty()) {
            // With an empty list the previous job is left running, since the setter is never
            // called.
            return
        }
        val guids = fensalorDevices.map { it.device.storedSyncDeviceType.guid }
        // Launched in the fragment's lifecycle scope rather than the view's, so it also survives
        // view recreation until cancelled.
        fensalorDeviceEventJob = lifecycleScope.launch {
            fensalorDeviceManager.deviceEvents.filter {
                guids.contains(it.config.guid)
            }.collect { event ->
                val isConnected = event.config.getConnectivityStatus()
                // Null when the row has no connectivity data, which then always counts as a
                // change.
                val isOldDeviceConnected = fensalorDevices.firstOrNull {
                    it.device.storedSyncDeviceType.guid == event.config.guid
                }?.connectivityData?.connectedStatus

                // Example: a row stored as connected (true) gets an event reporting false, so the
                // list refreshes and the collection stops; another true event would be ignored.
                if (isConnected != isOldDeviceConnected) {
                    // Goes through viewLifecycleOwnerLiveData so a missing view skips the refresh
                    // instead of throwing.
                    viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch { refreshList() }
                    // Cancels this collector itself; events resume only when
                    // refreshList(syncDevices) subscribes again.
                    fensalorDeviceEventJob?.cancel()
                }
            }
        }
    }

    private fun handleResultGoToHome() {
        // The checkup dose screen is started before the activity finishes; in CRO blinded mode the
        // activity stays open.
        MidsManager.sharedInstance().showCheckupDoseActivity(requireActivity())
        if (!viewModel.croBlindedMode) {
            requireActivity().finish()
        }
    }

    private fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun handleRequestDeviceList(resultCode: Int, data: Intent?) {
        // Only OK with data hands the selection on; a cancel finishes the host activity just in
        // host mode outside blinded mode, and any other code is ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            viewModel.handleRequestedDevices(requireActivity(), data, skin)
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (viewModel.hostMode && !viewModel.croBlindedMode) {
                requireActivity().finish()
            }
        }
    }

    private fun handleRequestStartSync(resultCode: Int, data: Intent?) {
        // Also fed a synthetic intent by the RESULT_PAIR_AGAIN branch of onActivityResult, which
        // passes 25 with a one-item "deviceList".
        if (resultCode == 25 && data != null) {
            viewModel.handleRequestedDevices(requireContext(), data, skin)
        }
    }

    private fun showAvivaAlreadyPairedDialog() {
        // The negative button opens BleMetersListActivity; the positive one just closes the
        // dialog.
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.error)
                .setMessage(R.string.aviva_already_paired_sync_splash_dialog)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.settings) { _, _ ->
                    val intent = Intent(requireActivity(), BleMetersListActivity::class.java)
                    requireActivity().startActivity(intent)
                }
                .show()
    }

    /**
     * The positive button falls back to the "ok" string; a negative button is added only when the
     * action supplies its text.
     */
    private fun showDialog(action: SyncSplashActivityActions.ShowDialog) {
        val builder = AlertDialog.Builder(requireContext())
                .setTitle(action.title)
                .setMessage(action.message)
                .setPositiveButton(action.positiveBtnText ?: getString(R.string.ok)) { _, _ ->
                    action.positiveBtnAction?.invoke()
                }
        action.negativeBtnText?.let {
            builder.setNegativeButton(it) { _, _ ->
                action.negativeBtnAction?.invoke()
            }
        }
        builder.show()
    }

    private fun showProgressDialog() {
        // Not cancellable by back or outside touch, so only a HideProgressDialog action removes
        // it.
        progressDialog = ProgressDialog(context, R.style.AppCompatAlertDialogStyle).apply {
            setMessage(context.getString(R.string.carelink_disconeccting))
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        progressDialog?.show()
    }

    private fun startRemovalOfFensalorEngineDevice(
        deviceView: SyncDeviceAdapterListItem.DeviceView,
        storedSyncDeviceType: StoredSyncDeviceType
    ) {
        // `copy` leaves the data held by deviceView unchanged; only the copy asks the device
        // information tutorial to show its remove option.
        val fensalorDeviceData = deviceView.fensalorDeviceData?.copy(showRemoveDevice = true)
        // Null when the activity intent has no "skin" extra or it is not a Skin.
        val skin = (activity?.intent?.getSerializableExtra("skin") as? Skin)
        // The cast throws if the fragment is detached and activity is null.
        viewModel.syncDevice(activity as Context, storedSyncDeviceType, skin, fensalorDeviceData = fensalorDeviceData)
    }

    /**
     * The adapter type depends on croBlindedMode, and both receive the same initial device list
     * and action handler.
     */
    protected open fun initializeAndSetAdapter(listView: ListView) {
        adapter = viewModel.let {
            if (it.croBlindedMode) {
                BlindedSyncDeviceScreenAdapter(requireContext(), it.getDeviceList(), syncScreenAdapterActionHandler)
            } else {
                SyncDeviceScreenAdapter(requireContext(), it.getDeviceList(), syncScreenAdapterActionHandler)
            }
        }
        listView.adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs before setUpViews and refreshList, which read view model state.
        viewModel.setUp(requireActivity().intent, arguments)
        // Observer registration and content card binding are posted through DeferredAction instead
        // of running inline.
        DeferredAction.post {
            viewLifecycleOwner.lifecycle.addObserver(viewModel)
            viewModel.contentCard.asLiveData().observe(viewLifecycleOwner) { contentCard ->
                contentCard?.let { card ->
                    if (brazeContentCard == null) {
                        brazeContentCard = GarvelinBrazeContentCard.create(requireContext(), card)
                    }
                    brazeContentCard?.apply {
                        // A tap on the card targets MainActivity when the user is logged in,
                        // otherwise FtueActivity.
                        this.update(
                            card,
                            if (AppPreferences.isLoggedIn(requireContext())) {
                                MainActivity::class.java
                            } else {
                                FtueActivity::class.java
                            }
                        )
                        // Detaches the card from any previous parent first, because addView throws
                        // IllegalStateException for a view that already has one.
                        removeSelf(this)
                        val llSyncSplashWrapper =
                            requireView().findViewById<LinearLayout>(R.id.llSyncSplashWrapper)
                        // Inserted at index 0 so the card sits above the rest of the wrapper's
                        // content.
                        llSyncSplashWrapper?.addView(this, 0, brazeContentCardParams)
                    }
                }
            }
        }
        setUpViews()
        // Makes onTransportStateChange refresh the list; removed again in onDestroy.
        TransportStatusReceiver.getInstance().addListener(this@SyncSplashFragment)
        refreshList()
        checkPermissionsIfNeeded()
        viewModel.syncIfOpenValidic(requireActivity(), requireActivity().intent)

        viewModel.action.observe(viewLifecycleOwner) {
            when (it) {
                is SyncSplashActivityActions.StartActivity -> {
                    val intent = Intent(requireActivity(), it.clazz)
                    intent.putExtras(it.intent)
                    startActivity(intent)
                }
                is SyncSplashActivityActions.StartActivityForResult -> {
                    val intent = Intent(requireActivity(), it.clazz)
                    intent.putExtras(it.intent)
                    // Started from the activity, so the result is delivered to the activity, which
                    // in host mode finishes right away.
                    requireActivity().startActivityForResult(intent, it.requestCode)
                    if (viewModel.hostMode) {
                        requireActivity().finish()
                    }
                }
                is SyncSplashActivityActions.StartFlow -> FlowCoordinator.start(it.flow, requireActivity(), it.bundle)
                is SyncSplashActivityActions.StartFlowForResult -> FlowCoordinator.startForResult(
                    it.flow,
                    requireActivity(),
                    it.requestCode,
                    it.bundle
                )
                is SyncSplashActivityActions.RefreshList -> {
                    refreshList()
                    // After a refresh the tap-device hint is recomputed, since it depends on
                    // whether the list is empty.
                    refreshTapDeviceVisibility()
                }
                is SyncSplashActivityActions.UpdateList -> refreshList(it.devices)
                is SyncSplashActivityActions.ShowAvivaAlreadyPairedDialog -> showAvivaAlreadyPairedDialog()
                is SyncSplashActivityActions.ShowDialog -> showDialog(it)
                is SyncSplashActivityActions.ShowProgressDialog -> showProgressDialog()
                is SyncSplashActivityActions.HideProgressDialog -> hideProgressDialog()
            }
        }
        // Registered last so storage notifications only refresh once the adapter exists.
        viewModel.runHostModeIfNecessary()
        SyncDeviceStorageManager.addObserver(deviceStorageObserver)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result codes are checked before request codes
        when {
            // Result codes win even when the request code also matches a later branch, e.g.
            // RESULT_GO_TO_HOME from REQUEST_DEVICE_LIST goes home.
            resultCode == IntentConstants.RESULT_GO_TO_HOME ->
                handleResultGoToHome()
            resultCode == IntentConstants.RESULT_REMOVE_PAIRING -> {
                val guid = data?.getStringExtra("guid")
                val syncDeviceType =
                    data?.getSerializableExtra("sync_device_type") as SyncDeviceType?
                if (guid != null && syncDeviceType != null)
                    removeDevice(StoredSyncDeviceType(context, syncDeviceType, guid))
            }
            resultCode == IntentConstants.RESULT_PAIR_AGAIN -> {
                val guid = data?.getStringExtra("guid")
                val syncDeviceType =
                    data?.getSerializableExtra("sync_device_type") as SyncDeviceType?

                if (guid != null && syncDeviceType != null) {
                    removeDevice(StoredSyncDeviceType(context, syncDeviceType, guid))
                }
                // Starts a fresh SOLOSMART sync even if removal was skipped for missing extras.
                handleRequestStartSync(
                    25,
                    Intent().apply {
                        putExtra(
                            "deviceList", arrayOf(
                                SyncDeviceType.SANOFI_SOLOSMART.toString()
                            )
                        )
                    }
                )
            }
            requestCode == IntentConstants.REQUEST_DEVICE_LIST -> handleRequestDeviceList(resultCode, data)
            // Refreshes only on RESULT_OK; other results for this request are ignored.
            requestCode == 23 -> {
                if (resultCode == Activity.RESULT_OK) {
                    refreshList()
                }
            }
            requestCode == IntentConstants.REQUEST_PERMISSIONS -> {
                checkPermissions()
            }
            requestCode == IntentConstants.REQUEST_START_SYNC -> {
                handleRequestStartSync(resultCode, data)
            }
            // Needs both the request code and result code 203; other results for
            // REQUEST_DEVICE_ERROR fall through unhandled.
            requestCode == IntentConstants.REQUEST_DEVICE_ERROR && resultCode == 203 -> {
                viewModel.handleShowTutorialAfterDeviceError(requireContext(), data, skin)
            }
        }
    }

    @Subscribe
    fun onCloudIntegrationSyncEvent(event: CloudIntegrationSyncEvent?) {
        refreshList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_sync_splash, container, false)

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // Balances the addObserver and addListener calls in onActivityCreated.
        SyncDeviceStorageManager.deleteObserver(deviceStorageObserver)
        TransportStatusReceiver.getInstance().removeListener(this)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        try {
            // Paired with the registration in onResume.
            requireContext().unregisterReceiver(refreshListReceiver)
        } catch (e: IllegalArgumentException) {
            // receiver was not registered
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsUtil.onRequestPermissionsResult(
                requireActivity(), requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Sync state is reset on every resume, before the list is rebuilt.
        viewModel.resetSyncStarted()
        refreshList()
        val orderHardwareWasVisible = this.requireView().findViewById<View>(R.id.devicesScreen).isVisible
        val orderHardwareIsVisible = !GKConfig.isCro(requireContext())
        // Example: outside CRO with devicesScreen visible, both values are true and the tracking
        // component is displayed; a mismatch skips it.
        if (orderHardwareWasVisible == orderHardwareIsVisible) {
            ShipmentTrackingUtility.displayTrackingComponent(requireContext(),
                this.requireView().findViewById(R.id.shipmentTrackingView), ShipmentTrackingView.TrackingViewId.SYNC)
        }
        refreshTapDeviceVisibility()
        // The posted block hides both views regardless of the value computed by
        // refreshTapDeviceVisibility.
        DeferredAction.post {
            this.requireView().findViewById<TextView>(R.id.tapDevice).isVisible = false
            this.requireView().findViewById<ShipmentTrackingView>(R.id.shipmentTrackingView).isVisible = false
        }
        // Registered on every resume; the matching unregister runs in onPause.
        requireContext().register(refreshListReceiver, IntentFilter().apply {
            addAction("garvelin_action_refresh_device_list")
        })
    }

    override fun onStart() {
        super.onStart()
        // Runs on each start, so permissions are checked again after returning from settings.
        checkPermissions()
    }

    /**
     * Called by TransportStatusReceiver; relies on refreshList's context check when the fragment
     * is detached.
     */
    override fun onTransportStateChange() = refreshList()

    /**
     * Rebuilds rows from viewModel.getDeviceList() but does not resubscribe Fensalor events; that
     * only happens in refreshList(syncDevices).
     */
    protected fun refreshList() {
        if (context == null) return
        onUpdateDevices(viewModel.getDeviceList())
        adapter.notifyDataSetChanged()
    }

    protected fun refreshTapDeviceVisibility() {
        DeferredAction.run {
            val tapDevice = this.requireView().findViewById<TextView>(R.id.tapDevice)
            // Example: three devices, tracking view hidden and ordering allowed make the hint
            // visible; an empty list hides it.
            tapDevice.isVisible = viewModel.getDeviceList().isNotEmpty()
                    && !this.requireView().findViewById<ShipmentTrackingView>(R.id.shipmentTrackingView).isVisible
                    && UserUtil.canOrderHardware(requireContext())
        }
    }

    protected open fun setUpEmptyScreen() {
        this.requireView().findViewById<TextView>(R.id.contentText).text = viewModel.contentText
        // The ListView shows the CRO empty screen in blinded mode and the normal empty screen
        // otherwise whenever the adapter is empty.
        this.requireView().findViewById<ListView>(R.id.syncDeviceList).emptyView = if (viewModel.croBlindedMode) {
            this.requireView().findViewById(R.id.emptyCroScreen)
        } else {
            this.requireView().findViewById(R.id.emptyScreen)
        }
    }

    protected open fun setUpViews() {
        val tapDevice = this.requireView().findViewById<TextView>(R.id.tapDevice)
        val format = getString(R.string.need_hardware_order_here)
        // The string is parsed as HTML with legacy mode, so its markup renders as styled text.
        tapDevice.text = HtmlCompat.fromHtml(format, HtmlCompat.FROM_HTML_MODE_LEGACY)
        tapDevice.setOnClickListener {
            // The hardware request flow starts only through
            // ShipmentTrackingUtility.checkForRecent's callback.
            ShipmentTrackingUtility.checkForRecent(requireActivity()) {
                viewModel.startHardwareRequestFlow()
            }
        }
        this.requireView().findViewById<ShipmentTrackingView>(R.id.shipmentTrackingView).setOnDismissListener(object : ShipmentTrackingView.DismissListener {
            override fun onDismiss() {
                // Dismissing the tracking view brings the tap-device hint back.
                this@SyncSplashFragment.requireView().findViewById<TextView>(R.id.tapDevice).isVisible = true
            }

        })

        // Blinded mode fills the study and participant headers, wires the new-device button and
        // sets the toolbar title.
        if (viewModel.croBlindedMode) {
            this.requireView().findViewById<TextView>(R.id.studyName).apply {
                this.text = CroUtil.getStudyName(requireContext())
            }

            this.requireView().findViewById<TextView>(R.id.participanName).apply {
                this.text = AppPreferences.getGKUser(this@SyncSplashFragment.requireContext()).fullName()
            }

            this.requireView().findViewById<View>(R.id.newDevice).setOnClickListener {
                viewModel.startNewDeviceFlow(requireActivity())
            }

            ToolbarUtility.setTitle(this@SyncSplashFragment.activity as AppCompatActivity, R.id.toolbar, R.string.devices)
        }

        val listView = this.requireView().findViewById<ListView>(R.id.syncDeviceList)
        initializeAndSetAdapter(listView)

        // require throws IllegalArgumentException if an overridden initializeAndSetAdapter
        // installs an adapter lacking either interface.
        require(adapter is SyncDeviceAdapterListItemProvider)
        require(adapter is OnUpdateDeviceListListener)
        // The casts cannot fail after the checks above; the lambda re-reads adapter each call, so
        // it follows later reassignment.
        storedSyncDeviceTypeProvider = adapter as SyncDeviceAdapterListItemProvider
        onUpdateDevices = {
            (adapter as OnUpdateDeviceListListener).onUpdateDevices(it)
        }

        setupItemClickListener()
        setUpEmptyScreen()
    }

    protected open fun setupItemClickListener() {
        // The clicked position is turned into a list item by the adapter's provider before the
        // view model decides what to open.
        requireView().findViewById<ListView>(R.id.syncDeviceList).onItemClickListener = AdapterView.OnItemClickListener { view, itemview, position, id ->
            viewModel.parseListItemClick(requireActivity(),
                storedSyncDeviceTypeProvider.getStoredSyncDeviceType(requireActivity(), position), position)
        }
    }

    /**
     * Uses the fragment's skin property, unlike startRemovalOfFensalorEngineDevice, which reads it
     * from the activity intent.
     */
    fun syncDevice(storedSyncDeviceType: StoredSyncDeviceType) =
            viewModel.syncDevice(requireActivity(), storedSyncDeviceType, skin)

    /**
     * Used for UpdateList actions; unlike the no-argument refreshList, it also restarts Fensalor
     * event observation for the new rows.
     */
    private fun refreshList(syncDevices: List<SyncDeviceAdapterListItem.DeviceView>) {
        if (context == null) return
        val fensalorDeviceViews = syncDevices.filter {
            // Only items whose type maps to a Fensalor device type are watched for connectivity
            // events.
            it.device.storedSyncDeviceType.syncDeviceType?.fensalorDeviceType != null
        }
        observeFensalorDeviceEvents(fensalorDeviceViews)
        onUpdateDevices(syncDevices)
        adapter.notifyDataSetChanged()
    }

    /**
     * Implemented by the adapter to take a new device list before notifyDataSetChanged.
     */
    interface OnUpdateDeviceListListener {
        fun onUpdateDevices(devices: List<SyncDeviceAdapterListItem>)
    }

    /**
     * Implemented by the adapter so item clicks can map a list position to its item.
     */
    interface SyncDeviceAdapterListItemProvider {
        fun getStoredSyncDeviceType(context: Context?, position: Int): SyncDeviceAdapterListItem
    }
}
