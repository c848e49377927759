/*
 * Shows a skinned, searchable list of devices for one device category and lets the user pick
 * devices through a view model, then advances the hosting DeviceListActivity and logs the choice.
 * The caller assigns deviceList and deviceType before the view is created; the adapter is built
 * only when deviceList is set. The view model sends actions, collected while the fragment is
 * started, that update the list or ask for a device-type or transport-type dialog. A contact cell
 * either continues the insulin flow or opens DeviceNotFoundActivity, whose result may trigger the
 * done button.
 */
package com.garvelin.logbook.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.models.device.DeviceList
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.SelectDeviceTypeDialog
import com.garvelin.library.ui.SelectDeviceTypeListener
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.library.utilities.filterDeviceListToDisplay
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.sync.DeviceListActivity
import com.garvelin.logbook.activity.sync.DeviceNotFoundActivity
import com.garvelin.logbook.adapter.DeviceListAdapter
import com.garvelin.logbook.ui.SearchBarView
import com.garvelin.logbook.ui.dialog.AscensiaTransportTypeDialog
import com.garvelin.logbook.viewmodel.DeviceListAction
import com.garvelin.logbook.viewmodel.DeviceListFragmentViewModel
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.IntentConstants
import com.segment.analytics.Properties
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel
import app.preferences.AppPreferences

class DeviceListFragment : GarvelinBaseFragment(), SearchBarView.TextChangedListener {

    private lateinit var searchBar: SearchBarView
    private lateinit var doneButton: Button
    private lateinit var contactUsTextView: GarvelinTextView
    private lateinit var listView: ListView
    private lateinit var contactUsCell: RelativeLayout
    /**
     * Assigned from outside; if still unassigned when the view is built, initList creates no
     * adapter and the list stays empty.
     */
    lateinit var deviceList: List<DeviceList.Device>
    /**
     * Expected values are "meter", "cgm", "pump", "insulin_pen" or "validic"; it sets search bar
     * visibility, contact text and which analytics event is logged.
     */
    var deviceType: String? = null
    /**
     * Read from the activity intent; when non-null, done presses outside the signup flow log an
     * order-hardware event.
     */
    private var orderHardwareStartTimestamp: String? = null
    /**
     * Stays null until initList runs, so list updates that arrive earlier are ignored by the safe
     * call.
     */
    private var deviceListAdapter: DeviceListAdapter? = null
    private var isSignupFlow = false
    private val viewModel: DeviceListFragmentViewModel by viewModel()

    /**
     * Returns an empty list while the fragment is not added, instead of reading the view model.
     */
    val selectedDeviceTypes: List<SelectedDeviceType>
        get() = if (isAdded) {
            viewModel.selectedDeviceTypes.values.toList()
        } else emptyList()

    val selectedDevices: List<DeviceList.Device>
        get() = if (isAdded) {
            viewModel.selectedDevices
        } else {
            emptyList()
        }

    /**
     * The selected devices' ids, sent with the enrollment event.
     */
    private val selectedDevicesArray: Array<String>
        get() = selectedDevices.map { it.id }.toTypedArray()

    override fun getSkinnableChildren(): List<View> = listOf(doneButton)
    /**
     * Filtering is handed to the view model on every keystroke; afterTextChanged is left empty, so
     * nothing else reacts to the finished text.
     */
    override fun textChanged(text: String) {
        viewModel.filterBy(text)
    }

    override fun afterTextChanged(text: String) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The nullable cast still throws if the host is some other activity type; a null host
        // skips the branch.
        val activity = activity as DeviceListActivity?
        if (requestCode == IntentConstants.REQUEST_DESIRED_DEVICE && activity != null) {
            // Counts as sent for both success and skip, so any other result clears the flag.
            activity.setHasSentSupportMessage(resultCode == IntentConstants.RESULT_SUCCESS || resultCode == IntentConstants.RESULT_SKIP)

            when (resultCode) {
                // Skip acts like pressing done: next page plus event logging.
                IntentConstants.RESULT_SKIP -> doneButton.performClick()
                // On success the user must confirm a non-cancelable dialog, whose OK button then
                // presses done.
                IntentConstants.RESULT_SUCCESS -> AlertDialog.Builder(activity)
                    .setTitle(R.string.message_sent)
                    .setMessage(R.string.our_customer_success_team)
                    .setPositiveButton(R.string.ok) { _, _ -> doneButton.performClick() }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate so the action collector starts once per fragment instance and,
        // through launchWhenStarted, is suspended while the fragment is below STARTED.
        setupViewModel()
    }

    /**
     * Inflated with a null parent, so the layout's root layout parameters are not applied.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_device_list, null, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        searchBar = view.findViewById(R.id.searchBar)
        doneButton = view.findViewById(R.id.doneButton)
        contactUsTextView = view.findViewById(R.id.contactUsTextView)
        listView = view.findViewById(R.id.listView)
        contactUsCell = view.findViewById(R.id.contactUsCell)

        // Runs after the views are bound because getSkinnableChildren reads the lateinit
        // doneButton, which throws if read before assignment.
        readAndApplySkin()

        val deviceListActivity = activity as? DeviceListActivity
        // Safe cast: a host that is not a DeviceListActivity means not a signup flow.
        isSignupFlow = deviceListActivity?.isSignUpFlow ?: false
        orderHardwareStartTimestamp = requireActivity().intent.getStringExtra("post_en_order_hardware_start_timestamp")

        // initViews must run first, since it builds the list that the listeners act on.
        initViews()
        initListeners()
    }

    /**
     * Button text and state follow the selection. With 3 devices selected in the older design,
     * devices_add_amount is formatted with 3; the redesign, or an empty selection, shows plain
     * add. The button is enabled only when at least one device is selected.
     */
    fun onDeviceSelectionChanged() {
        val hasSelected = selectedDevices.isNotEmpty()
        val textMessage = if (hasSelected) {
            if (isRedesign)
                getString(R.string.add)
            else
                String.format(getString(R.string.devices_add_amount), selectedDevices.size)
        } else {
            getString(R.string.add)
        }
        doneButton.text = textMessage
        doneButton.isEnabled = hasSelected
    }

    private fun setupViewModel() {
        lifecycleScope.launchWhenStarted {
            viewModel.getAction().collect {
                when (it) {
                    is DeviceListAction.DeviceListUpdate -> {
                        onDeviceListUpdate(it)
                    }
                    is DeviceListAction.ShowSelectDeviceTypeDialog -> {
                        onShowSelectDeviceTypeDialog(it)
                    }
                    is DeviceListAction.ShowAscensiaTransportTypeDialog -> {
                        onShowAscensiaTransportTypeDialog(it)
                    }
                }
            }
        }
    }

    private fun onDeviceListUpdate(action: DeviceListAction.DeviceListUpdate) {
        // The adapter is refreshed before the button, so the button reflects the same selection
        // the list shows.
        deviceListAdapter?.update(action.items)
        onDeviceSelectionChanged()
    }

    private fun onShowSelectDeviceTypeDialog(action: DeviceListAction.ShowSelectDeviceTypeDialog) {
        // The choice goes back with the action's original sync type and device; cancel changes
        // nothing.
        val selectDeviceType = SelectDeviceTypeDialog(object : SelectDeviceTypeListener {

            override fun onTypeSelected(type: SelectedDeviceType) {
                viewModel.onSelectedDeviceType(action.syncDeviceType, type, action.device)
            }

            override fun cancel() {
                // no action
            }
        }, action.syncDeviceType)

        // Not cancelable by back press or outside tap, so it closes only through its own choices.
        selectDeviceType.isCancelable = false
        selectDeviceType.show(childFragmentManager, SELECT_DEVICE_TYPE_DIALOG)
    }

    private fun onShowAscensiaTransportTypeDialog(deviceItem: DeviceListAction.ShowAscensiaTransportTypeDialog) {
        // Keyed by device id; the selected transport type goes to the view model with the device.
        val ascensiaDialog = AscensiaTransportTypeDialog(deviceItem.device.id) { _, type ->
            viewModel.onAscensiaTypeSelected(type, deviceItem.device)
        }

        ascensiaDialog.isCancelable = false
        ascensiaDialog.show(childFragmentManager, ASCENSIA_DIALOG)
    }

    private fun initViews() {
        // The search bar appears only for meters.
        searchBar.visibility = if (deviceType == "meter") View.VISIBLE else View.GONE
        searchBar.onTextChangedListener = this
        doneButton.visibility = View.VISIBLE
        // Read once here and captured by the click listener below.
        val goalType = arguments?.getSerializable("goalSyncType") as GKGoal.GoalSyncType?

        contactUsCell.setOnClickListener {
            // For an insulin-device sync goal, the activity is flagged and the flow proceeds
            // instead of opening the not-found screen.
            if (goalType != null && goalType == GKGoal.GoalSyncType.SYNC_INSULIN_DEVICE) {
                val insulinListActivity = activity as DeviceListActivity?
                insulinListActivity?.setProceedWithInsulinRoutine(true)
                if (insulinListActivity != null) {
                    FlowCoordinator.proceed(insulinListActivity)
                }
            } else {
                // Forwards skin, source, goal arguments and the goal start timestamp so the next
                // screen keeps the same context.
                val intent = Intent(activity, DeviceNotFoundActivity::class.java).apply {
                    putExtra("skin", skin)
                    putExtra("source", arguments?.getString("source"))
                    putExtra("goalSyncType", arguments?.getSerializable("goalSyncType"))
                    putExtra("goalType", arguments?.getSerializable("goalType"))
                    putExtra("goalStartTimestamp", activity?.intent?.getStringExtra("goalStartTimestamp"))
                }

                // Its result comes back to onActivityResult under REQUEST_DESIRED_DEVICE.
                startActivityForResult(intent, IntentConstants.REQUEST_DESIRED_DEVICE)
            }
        }

        showContactUsCell()

        initList()
    }

    private fun initListeners() {
        // The activity moves to the next page before any event is logged, whatever the selection.
        doneButton.setOnClickListener {
            (activity as DeviceListActivity?)?.nextPage()

            // Log enrollment event only in signup flow
            // Otherwise log Order Hardware event
            if (isSignupFlow) {
                if (selectedDevices.isNotEmpty()) {
                    // Any other device type throws IllegalStateException, so signup flows with a
                    // selection need one of these five types.
                    val eventType = when (deviceType) {
                        "meter" -> AnalyticsEvent.ENROLLMENT_BG_METERS
                        "cgm" -> AnalyticsEvent.ENROLLMENT_CGM
                        "pump" -> AnalyticsEvent.ENROLLMENT_INSULIN_PUMP
                        "insulin_pen" -> AnalyticsEvent.ENROLLMENT_INSULIN_PEN
                        "validic" -> AnalyticsEvent.ENROLLMENT_FITNESS_AND_HEALTH
                        else -> throw IllegalStateException("Unable to select analytics event for $deviceType!")
                    }
                    EventLogging.logEnrollmentEvent(eventType, AppPreferences.getCppStartedTimestamp(context), selectedDevicesArray)
                }
            } else {
                // Outside signup, an event is logged only when an order-hardware start timestamp
                // came in the intent.
                if (orderHardwareStartTimestamp != null) {
                    logOrderHardwareEvent(deviceType)
                }
            }
        }
    }

    private fun logOrderHardwareEvent(deviceType: String?) {
        // insulin_pen and any unlisted or null type fall back to the meters event.
        val eventType = when (deviceType) {
            "meter" -> AnalyticsEvent.POST_EN_ORDER_HARDWARE_METERS
            "cgm" -> AnalyticsEvent.POST_EN_ORDER_HARDWARE_CGM
            "pump" -> AnalyticsEvent.POST_EN_ORDER_HARDWARE_INSULIN_PUMP
            "validic" -> AnalyticsEvent.POST_EN_ORDER_HARDWARE_FITNESS_AND_HEALTH
            else -> AnalyticsEvent.POST_EN_ORDER_HARDWARE_METERS
        }

        val properties = Properties()
        properties.put(EventLoggingConstants.EventProperty.POST_EN_ORDER_HARDWARE_START_TIMESTAMP.toString(), orderHardwareStartTimestamp)
        EventLogging.logEvent(eventType, properties)
    }

    private fun initList() {

        // Guards the lateinit property, which throws if read before assignment.
        if (this::deviceList.isInitialized) {
            var devices = deviceList
            // When the app config has device features, the list is narrowed to those to display;
            // otherwise all devices are shown.
            AppPreferences.getAppConfig(requireContext())?.deviceFeatures?.let {
                devices = it.filterDeviceListToDisplay(deviceList)
            }

            // The view model is the item listener, so taps on rows go straight to it.
            deviceListAdapter = DeviceListAdapter(requireActivity() as AppCompatActivity, 0, skin, fromGoal = isFromGoal(), deviceListItemListener = viewModel, devices = devices)
            listView.adapter = deviceListAdapter
            // The view model gets the same filtered list the adapter shows.
            viewModel.setDeviceList(devices, isFromGoal())
        }
    }

    /**
     * False when the activity, its intent or the "isOnboardingFlow" extra is missing.
     */
    private fun isFromGoal(): Boolean = activity?.intent?.getBooleanExtra("isOnboardingFlow", false) ?: false

    private fun showContactUsCell() {
        // Unknown or null types use the meter text.
        val noSupportedDevicesText = when (deviceType) {
            "meter" -> R.string.no_bg_meter_contact
            "cgm" -> R.string.no_cgm_contact
            "pump" -> R.string.no_pump_contact
            "insulin_pen" -> R.string.no_smart_pen_contact
            "validic" -> R.string.no_validic_contact
            else -> R.string.no_bg_meter_contact
        }
        // Parsed as HTML so markup in the string resource shows as styled text.
        contactUsTextView.text = Html.fromHtml(getString(noSupportedDevicesText))
    }

    companion object {
        /**
         * Fragment tags for the dialogs shown on the child fragment manager.
         */
        private const val SELECT_DEVICE_TYPE_DIALOG = "selectDeviceTypeDialog"
        private const val ASCENSIA_DIALOG = "ascensiaDialog"
    }
}
