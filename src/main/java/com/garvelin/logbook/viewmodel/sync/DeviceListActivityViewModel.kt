/*
 * Backs a device-selection screen that splits a downloaded device catalogue into one page per
 * enabled device category and turns the user's picks into results. setUp must run first: it reads
 * the intent's category and flow flags, and getPages only builds pages for the flags that are
 * true. loadDeviceList fills deviceList, sorted by brand and then name, and posts UpdatePages
 * through updateDevices so observers can rebuild pages from the new data. getResultIntent,
 * getSelectedDevicesBundle and selectMeters all collect the current picks from the page fragments
 * through getSelectedDevices. That call also sets lastSelectedDevices, which isCableRequired
 * reads, so isCableRequired throws until a collection has run.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.models.GenericEnrollmentData
import com.garvelin.data.models.device.DeviceList
import com.garvelin.data.models.device.DeviceList.Device
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.DeviceDataUtility
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.localpersistence.toDeviceList
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ShoppingCartActivity
import com.garvelin.logbook.flows.DeviceListChecklist
import com.garvelin.logbook.fragment.DeviceListFragment
import com.garvelin.logbook.model.activity.sync.DeviceListActivityAction
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.networking.ApiListener
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.MockUtil
import flow.FlowCoordinator
import java.util.Collections
import app.preferences.AppPreferences

class DeviceListActivityViewModel(val context: Context) : ViewModel(),
    DeviceListChecklist {

    /**
     * Assigned only in getSelectedDevices. Being lateinit, any read before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var lastSelectedDevices: List<Device>

    /**
     * Recomputed on every read from the last collected selection, not from the fragments' live
     * state.
     */
    override val isCableRequired: Boolean
        get() = isCableRequired(lastSelectedDevices)

    private var genericEnrollmentData: GenericEnrollmentData? = null

    /**
     * Stays null until a load succeeds with a non-null conversion. Until then getDevicesByType
     * returns an empty list, so pages built earlier have nothing to show.
     */
    var deviceList: List<Device>? = null

    var isSignUpFlow: Boolean = false
        private set

    private var isHardwareRequestFlow: Boolean = false
    /**
     * Read from the extra "rquest_hardware_flow_from_sync". It keeps selectMeters from clearing
     * stored devices during sign up, and getSelectedDevices also checks the same extra directly on
     * the intent.
     */
    private var isHardwareRequestFlowSync: Boolean = false

    private var hasInsulinPens: Boolean = false
    private var hasMeters: Boolean = false
    private var hasPumps: Boolean = false
    private var hasFitness: Boolean = false
    private var hasCgms: Boolean = false
    var proceedWithManualInsulinEntering: Boolean = false

    override var hasSentSupportNewDeviceMessage: Boolean = false

    /**
     * Receives UpdatePages after every load attempt, whether it succeeded or failed.
     */
    val updateDevices: MutableLiveData<DeviceListActivityAction> = MutableLiveData()

    /**
     * Returns the catalogue entries for one category, after removing entries that must not appear
     * on that category's page.
     */
    private fun getDevicesByType(deviceType: String): List<Device> {
        val deviceList = deviceList ?: return emptyList()
        var devices = deviceList.filter { device ->
            when (device.nameAndroid) {
                // The CamAPS entry matches on any of its listed types, so it can appear on several
                // pages. Every other entry matches only its primary type.
                SyncDeviceType.CAMDIAB_CAMAPS_FX.toString() -> return@filter device.types.contains(deviceType)

                else -> return@filter device.primaryType == deviceType
            }
        }

        if (deviceType == "fitness_and_health") {
            // filter copies the list but not the Device objects, so this brand change is also made
            // on the entries held in deviceList and stays for later calls.
            devices.forEach { device ->
                device.brand = context.getString(R.string.fitness_and_health_devices)
            }
        }

        if (deviceType == "meter") {
            devices = devices.filter { device ->
                device.nameAndroid != SyncDeviceType.OMNIPOD_DASH_CLOUD.toString()
            }
        }

        // Remove the generic Dexcom account connection from the CGM list
        if (deviceType == "cgm") {
            devices = devices.filter { device ->
                device.nameAndroid != SyncDeviceType.DEXCOM_ACCOUNT.toString()
            }
        }

        // Filter out the No Meter entry
        devices = devices.filter { device ->
            val androidType = SyncDeviceType.fromString(device.nameAndroid)
            val deviceSyncType = SyncDeviceType.fromString(device.name)

            // An entry is dropped only when both its name and nameAndroid map to NO_METER. An
            // entry where only one of them maps to NO_METER is kept.
            !(deviceSyncType == SyncDeviceType.NO_METER && androidType == SyncDeviceType.NO_METER)
        }

        return devices
    }

    private fun getFragmentArgumentsBundle(
        skin: Skin? = null,
        bundleGoalSyncType: GKGoal.GoalSyncType? = null,
        bundleGoalType: GKGoal.GoalType? = null,
        fromGoal: Boolean
    ): Bundle? {
        // With neither a skin nor a goal sync type, no arguments are made at all. For example,
        // fromGoal = true with a goal type alone gives null, so "isOnboardingFlow" is never set.
        if (skin == null && bundleGoalSyncType == null) return null

        return Bundle().apply {
            skin?.let { putSerializable("skin", it) }
            bundleGoalSyncType?.let { putSerializable("goalSyncType", it) }
            bundleGoalType?.let { putSerializable("goalType", it) }
            if (fromGoal) {
                putBoolean("isOnboardingFlow", true)
            }
        }
    }

    private fun getHardwareBuckets(): ShoppingCartActivity.HardwareBuckets {
        // Reads the shared coordinator bundle under "selectedDevices", the same key
        // getSelectedDevicesBundle writes. A missing bundle or key gives empty buckets.
        val bundle: Bundle? = FlowCoordinator.bundle
        val deviceList = bundle?.getParcelableArrayList<Device>("selectedDevices") ?: emptyList()

        return ShoppingCartActivity.HardwareBuckets(deviceList)
    }

    private fun getPageType(page: Fragment?): String {
        return if (page is DeviceListFragment) {
            // A DeviceListFragment whose deviceType is null throws here.
            page.deviceType!!
        } else {
            SHOPPING_CART
        }
    }

    /**
     * Pages always come in this order: meters, fitness, pumps, insulin pens, CGMs. A category is
     * included only if setUp found its flag. Each page gets its own arguments Bundle, or null as
     * getFragmentArgumentsBundle decides.
     */
    fun getPages(
        skin: Skin? = null,
        bundleGoalSyncType: GKGoal.GoalSyncType? = null,
        bundleGoalType: GKGoal.GoalType? = null,
        fromGoal: Boolean = false
    ): List<Fragment> {
        val pages: MutableList<Fragment> = ArrayList<Fragment>()
        if (hasMeters) {
            val deviceListFragment = DeviceListFragment()
            deviceListFragment.deviceType = "meter"
            deviceListFragment.deviceList = getDevicesByType("meter")
            val args = getFragmentArgumentsBundle(skin, bundleGoalSyncType, bundleGoalType, fromGoal)
            deviceListFragment.arguments = args
            pages.add(deviceListFragment)
        }

        if (hasFitness) {
            val deviceListFragment = DeviceListFragment()
            deviceListFragment.deviceList = getDevicesByType("fitness_and_health")
            // This page lists "fitness_and_health" devices but is tagged "validic".
            // getToolbarTitle maps that tag to the fitness title.
            deviceListFragment.deviceType = "validic"
            val args = getFragmentArgumentsBundle(skin, bundleGoalSyncType, bundleGoalType, fromGoal)
            deviceListFragment.arguments = args
            pages.add(deviceListFragment)
        }
        if (hasPumps) {
            val deviceListFragment = DeviceListFragment()
            deviceListFragment.deviceType = "pump"
            deviceListFragment.deviceList = getDevicesByType("pump")
            val args = getFragmentArgumentsBundle(skin, bundleGoalSyncType, bundleGoalType, fromGoal)
            deviceListFragment.arguments = args
            pages.add(deviceListFragment)
        }

        if (hasInsulinPens) {
            val deviceListFragment = DeviceListFragment()
            deviceListFragment.deviceType = "insulin_pen"
            deviceListFragment.deviceList = getDevicesByType("insulin_pen")
            val args = getFragmentArgumentsBundle(skin, bundleGoalSyncType, bundleGoalType, fromGoal)
            deviceListFragment.arguments = args
            pages.add(deviceListFragment)
        }
        if (hasCgms) {
            val deviceListFragment = DeviceListFragment()
            deviceListFragment.deviceList = getDevicesByType("cgm")
            deviceListFragment.deviceType = "cgm"
            val args = getFragmentArgumentsBundle(skin, bundleGoalSyncType, bundleGoalType, fromGoal)
            deviceListFragment.arguments = args
            pages.add(deviceListFragment)
        }

        return pages
    }

    /**
     * Joins the chosen types of each device-list page in page order. Pages of any other kind add
     * nothing.
     */
    private fun getSelectedDeviceTypes(pages: Array<Fragment?>): Array<SelectedDeviceType?> {
        val selectedDeviceTypes: MutableList<SelectedDeviceType> = ArrayList<SelectedDeviceType>()

        for (page in pages) {
            if (page is DeviceListFragment) {
                selectedDeviceTypes.addAll(page.selectedDeviceTypes)
            }
        }

        return selectedDeviceTypes.toTypedArray<SelectedDeviceType?>()
    }

    private fun getSelectedDevices(pages: Array<Fragment?>, intent: Intent): List<Device> {
        val selectedDevices: ArrayList<Device> = ArrayList<Device>()

        for (page in pages) {
            if (page is DeviceListFragment) {
                selectedDevices.addAll(page.selectedDevices)
                // Runs after each fragment with the list gathered so far, so the last save holds
                // every fragment's picks but not the devices appended from the intent below.
                AppPreferences.setLastlySelectedDevices(context, selectedDevices)
            }
        }

        if (intent.getBooleanExtra("rquest_hardware_flow_from_sync", false)) {
            // When the sync hardware flag is set, a missing "devices" extra throws here.
            val selectedDevicesFromFragment: MutableList<Device> = intent.getParcelableArrayListExtra<Device>("devices")!!
            selectedDevices.addAll(selectedDevicesFromFragment)
        }

        // A side effect of every collection call: it overwrites what isCableRequired reports.
        lastSelectedDevices = selectedDevices

        return selectedDevices
    }

    /**
     * Groups devices by their exact brand string, orders the groups case-insensitively and sorts
     * each group by name case-insensitively. Example: (Zeta, b), (alpha, B2), (Zeta, a) become
     * (alpha, B2), (Zeta, a), (Zeta, b). "Acme" and "acme" stay separate groups that compare
     * equal, and the stable sort keeps them in first-seen order.
     */
    private fun sortDevices(devices: List<Device>): List<Device> {
        val brands: MutableList<String> = ArrayList<String>()
        val sortedDevices = ArrayList<Device>()
        for (device in devices) {
            if (!brands.contains(device.brand)) {
                brands.add(device.brand)
            }
        }

        Collections.sort(brands, DeviceBrandComparator())

        for (brand in brands) {
            val brandDevices: MutableList<Device> = ArrayList<Device>()
            for (device in devices) {
                if (device.brand == brand) {
                    brandDevices.add(device)
                }
            }
            Collections.sort(brandDevices, DeviceNameComparator())
            sortedDevices.addAll(brandDevices)
        }

        return sortedDevices
    }

    fun getResultIntent(pages: Array<Fragment?>, intent: Intent): Intent {
        val resultIntent = Intent()

        // Each call collects the picks again, so it also rewrites the saved last-selected devices
        // and lastSelectedDevices.
        val selectedDevices = getSelectedDevices(pages, intent)
        resultIntent.putExtra("guids", selectedDevices.map {
            it.id
        }.toTypedArray<String?>())
        resultIntent.putExtra("deviceList", DeviceDataUtility.deviceTypesToNames(selectedDevices))
        resultIntent.putExtra("selectedDeviceTypeList", getSelectedDeviceTypes(pages))

        return resultIntent
    }

    fun getSelectedDevicesBundle(pages: Array<Fragment?>, intent: Intent): Bundle {
        return Bundle().apply {
            // The cast holds because getSelectedDevices always builds an ArrayList.
            val selectedDevices = getSelectedDevices(pages, intent) as ArrayList<Device>
            putParcelableArrayList("selectedDevices", selectedDevices)
            putSerializable("selectedDeviceTypeList", getSelectedDeviceTypes(pages))
            putStringArray("deviceType", DeviceDataUtility.deviceTypesToNames(selectedDevices))
        }
    }

    fun getToolbarTitle(page: Fragment): String {
        var resourceId = 0

        // A page type not listed here leaves resourceId at 0, and getString(0) then throws
        // Resources.NotFoundException.
        when (getPageType(page)) {
            "validic" -> {
                resourceId = R.string.fitness_and_health
            }
            "insulin_pen" -> {
                resourceId = R.string.smart_pens
            }
            "pump" -> {
                resourceId = R.string.insulin_pumps
            }
            "cgm" -> {
                resourceId = R.string.cgms
            }
            "meter" -> {
                resourceId = R.string.bg_meters
            }
            "shoppingCart" -> {
                resourceId = R.string.order_hardware
            }
        }

        return context.getString(resourceId)
    }

    /**
     * This and the next two properties rebuild the buckets from the coordinator bundle on every
     * read, so they follow whatever that bundle holds at the time.
     */
    override val isNoHardwareRequired: Boolean
        get() = getHardwareBuckets().isNoHardwareRequired

    override val isOnlyUploaderDevices: Boolean
        get() = getHardwareBuckets().onlyUploaderDevices()

    override val isOnlyV3CloudConnectionDevices: Boolean
        get() = getHardwareBuckets().onlyV3CloudConnections()

    override val isWelcomeKitEligible: Boolean
        get() = IcpaUtility.isWelcomeKitEligible(context)

    fun logEnrollmentCompleted() {
        EventLogging.logEnrollmentEvent(
            EventLoggingConstants.AnalyticsEvent.ENROLLMENT_COMPLETED,
            AppPreferences.getCppStartedTimestamp(context)
        )
    }

    fun resetUsbCRequired() {
        AppPreferences.setUsbCNeeded(context, false)
    }

    /**
     * Removing before storing means a sign up replaces the stored devices. A hardware request
     * outside sign up, or one coming from sync, adds to what is already stored. Each selected
     * device leads to one putDevice call, with no null third argument supplied.
     */
    fun selectMeters(pages: Array<Fragment?>, intent: Intent) {
        // Remove the previously stored devices on sign up, unless the hardware request came from sync
        if (isSignUpFlow && !isHardwareRequestFlowSync) {
            SyncDeviceStorageManager.removeDevices(context)
        }
        // Store the selected devices on sign up or in the hardware request flow
        if (isSignUpFlow || isHardwareRequestFlow) {
            val selectedDevices = getSelectedDevices(pages, intent)
            val metersToCreate: MutableList<SyncDeviceType> = ArrayList<SyncDeviceType>()
            for (device in selectedDevices) {
                metersToCreate.add(SyncDeviceType.fromString(device.name))
            }
            for (meterType in metersToCreate) {
                SyncDeviceStorageManager.putDevice(context, StoredSyncDeviceType(context, meterType, null))
            }
        }
    }

    fun setUp(intent: Intent) {
        // Every flag defaults to false when its extra is missing. If setUp never runs, getPages
        // returns an empty list.
        this.isSignUpFlow = intent.getBooleanExtra("reactSignUp", false)

        this.hasMeters = intent.getBooleanExtra("meters", false)
        this.hasFitness = intent.getBooleanExtra("fitnessDevices", false)
        this.hasPumps = intent.getBooleanExtra("pumps", false)
        this.hasInsulinPens = intent.getBooleanExtra("insulinPens", false)
        this.hasCgms = intent.getBooleanExtra("cgms", false)

        this.isHardwareRequestFlow = intent.getBooleanExtra("request_hardware_flow", false)
        this.isHardwareRequestFlowSync = intent.getBooleanExtra("rquest_hardware_flow_from_sync", false)

        this.genericEnrollmentData = AppPreferences.getGenericEnrollmentData(context)
    }

    fun loadDeviceList() {
        // The result arrives through the listener. Nothing here waits for it, so callers react to
        // updateDevices.
        DeviceListManager.getOrDownload(context, object : ApiListener<DeviceList>() {
            override fun onPreExecute() {
            }

            override fun onSuccess(result: DeviceList) {
                val list = result.toDeviceList(context)
                // A null conversion keeps the previous deviceList, but pages are still told to
                // update, as they are on error.
                if (list != null) {
                    MockUtil.isRunningTest()
                    deviceList = sortDevices(list)
                }
                updateDevices.setValue(DeviceListActivityAction.UpdatePages)
            }

            override fun onError(e: Throwable?) {
                // The pages still open, with the lists they have (empty before any success).
                updateDevices.setValue(DeviceListActivityAction.UpdatePages)
            }
        })
    }

    /**
     * Compares brand names after lowercasing both, so "bolt" and "Bolt" compare equal.
     */
    private inner class DeviceBrandComparator : Comparator<String> {
        override fun compare(o1: String, o2: String): Int {
            return o1.lowercase().compareTo(o2.lowercase())
        }
    }

    private inner class DeviceNameComparator : Comparator<Device> {
        /**
         * Same case-insensitive rule, applied to device names within one brand.
         */
        override fun compare(o1: Device, o2: Device): Int {
            return o1.name.lowercase().compareTo(
                o2.name.lowercase()
            )
        }
    }

    companion object {
        private const val SHOPPING_CART = "shoppingCart"

        @JvmStatic
        fun isCableRequired(devices: List<Device>): Boolean {
            return devices.any { device ->
                SyncDeviceType.fromString(device.name).cableType != null
            }
        }
    }
}
