/*
 * Builds the order-hardware cart screen. It reads the selected devices from the flow bundle,
 * fetches the product catalog, sorts the devices into cable buckets with HardwareBuckets, and adds
 * one selectable ShoppingCellItem per non-empty bucket. Toggling a cell edits selectedTypes, which
 * drives the shipping note, the total price and the item-count summary. Either button records the
 * choice in clickedButton and AppPreferences before calling FlowCoordinator.proceed. The
 * ShoppingCartChecklist overrides and shopBundle report results from this state, and cells are
 * built only after the product fetch succeeds, because pricing needs the products list.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.text.HtmlCompat
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.device.DeviceList
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.dialogs.GKProgressDialog
import com.garvelin.library.models.Product
import com.garvelin.library.servertasks.user.GKGetProductsTask
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.DeviceDataUtility
import com.garvelin.library.utilities.ProConnectUtility
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.logbook.R
import com.garvelin.logbook.flows.ShoppingCartChecklist
import com.garvelin.logbook.ui.ShoppingCellItem
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.GKConfig
import com.segment.analytics.Properties
import flow.FlowCoordinator

class ShoppingCartActivity: LogbookBaseActivity(), ShoppingCartChecklist
{
    // Stays null until skip or checkout sets it, which happens just before
    // FlowCoordinator.proceed, so it holds the button that ended the screen.
    override var clickedButton: ShoppingCartChecklist.ShoppingButton? = null
    // The cells currently toggled on, in the order they were selected. The same list backs
    // hasSelection, checkedTypes, the price total and the string from getUriForItems, and
    // initCells clears it.
    private var selectedTypes: MutableList<ShoppingCellItem> = mutableListOf()

    // cart summary
    private lateinit var priceText: GarvelinTextView
    private lateinit var cartSummaryText: GarvelinTextView
    private lateinit var shippingText: GarvelinTextView

    // buttons
    private lateinit var alreadyHaveTheseButton: Button
    private lateinit var continueButton: Button
    private lateinit var shoppingCartLayout: LinearLayout

    private lateinit var shoppingCartTitle: GarvelinTextView
    // Stays null when the flow bundle or its "selectedDevices" entry is absent; then the fetch
    // callback builds no cells.
    private var deviceList: List<DeviceList.Device>? = null
    // A non-null value marks the post-enrollment entry; every POST_EN event here is logged only
    // when it is set, and it is sent as that event's property.
    private var orderHardwareStartTimestamp: String? = null
    private var products: List<Product>? = null
    // Starts as the shared EMPTY instance so the checklist getters work before initCells replaces
    // it.
    private var buckets = HardwareBuckets.EMPTY
    private var progressDialog: GKProgressDialog? = null
    private var isHardwareReqSyncFlow = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_shopping_cart)

        priceText = findViewById(R.id.priceText)
        cartSummaryText = findViewById(R.id.cartSummaryText)
        alreadyHaveTheseButton = findViewById(R.id.alreadyHaveTheseButton)
        continueButton = findViewById(R.id.continueButton)
        shoppingCartLayout = findViewById(R.id.shoppingCartLayout)
        shoppingCartTitle = findViewById(R.id.shoppingCartTitle)
        shippingText = findViewById(R.id.shippingText)

        // Retrieve flow arguments
        val bundle = FlowCoordinator.bundle
        if (bundle != null) {
            deviceList = bundle.getParcelableArrayList("selectedDevices")
            orderHardwareStartTimestamp = bundle.getString("post_en_order_hardware_start_timestamp")
        }

        // Read from the launching intent rather than the flow bundle, defaulting to false, and
        // passed back unchanged in shopBundle under the same key.
        isHardwareReqSyncFlow = getIntent().getBooleanExtra("rquest_hardware_flow_from_sync", false)

        // The completion event fires on each onCreate whenever a start timestamp arrived.
        if (orderHardwareStartTimestamp != null) {
            logPostEnrollmentEvent(EventLoggingConstants.AnalyticsEvent.POST_EN_ORDER_HARDWARE_COMPLETED)
        }

        setUpToolbarTitle(R.string.order_hardware, null, isRedesign, false)
        shoppingCartTitle.text = getString(R.string.needed_items, getString(R.string.app_name))

        initListeners()

        // The fetch is asynchronous, and cells are built only in onSuccess. On error the dialog
        // closes and the cart gets no cells.
        GKGetProductsTask(this, RetrofitUtil.createRetrofit(this)).execute(object : ApiListener<List<Product>?>() {
            override fun onPreExecute() {
                progressDialog = GKProgressDialog.show(this@ShoppingCartActivity, "", getString(R.string.loading))
            }

            override fun onSuccess(products: List<Product>?) {
                progressDialog?.dismiss()
                // Stored before initCells runs so that getProductByVariant can resolve prices; a
                // null list makes every lookup return null.
                this@ShoppingCartActivity.products = products
                deviceList?.let { initCells(it) }
            }

            override fun onError(e: Throwable?) {
                progressDialog?.dismiss()
            }
        })
    }

    // Home is routed through onBackPressed so the back event is logged; false is returned for
    // every item, including home.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return false
    }

    // The navigation runs first; then the post-enrollment back event is logged if a timestamp
    // exists, otherwise the enrollment back event with the stored CPP start timestamp.
    override fun onBackPressed() {
        super.onBackPressed()
        if (orderHardwareStartTimestamp != null) {
            logPostEnrollmentEvent(EventLoggingConstants.AnalyticsEvent.POST_EN_ORDER_HARDWARE_SHOPPING_CART_BACK)
        } else {
            EventLogging.logEnrollmentEvent(EventLoggingConstants.AnalyticsEvent.ENROLLMENT_SHOPPING_CART_BACK,
                AppPreferences.getCppStartedTimestamp(this))
        }
    }

    private fun initListeners() {
        continueButton.setOnClickListener { checkout() }
        alreadyHaveTheseButton.setOnClickListener { skip() }
    }

    // Records that the user already owns the hardware (has-hardware true) before proceeding;
    // checkout below stores false instead.
    private fun skip() {
        clickedButton = ShoppingCartChecklist.ShoppingButton.ALREADY_HAVE_THESE

        AppPreferences.setHasHardware(this, true)
        if (orderHardwareStartTimestamp != null) {
            logPostEnrollmentEvent(EventLoggingConstants.AnalyticsEvent.POST_EN_ORDER_HARDWARE_SHOPPING_CART_ALREADY_HAVE)
        }
        FlowCoordinator.proceed(this)
    }

    private fun checkout() {
        clickedButton = ShoppingCartChecklist.ShoppingButton.CONTINUE

        AppPreferences.setHasHardware(this, false)
        if (orderHardwareStartTimestamp != null) {
            logPostEnrollmentEvent(EventLoggingConstants.AnalyticsEvent.POST_EN_ORDER_HARDWARE_SHOPPING_CART_CHECKOUT)
        }
        FlowCoordinator.proceed(this)
    }

    // Wraps the start timestamp in analytics Properties; every caller checks that the timestamp is
    // non-null first.
    private fun logPostEnrollmentEvent(event: EventLoggingConstants.AnalyticsEvent) {
        val properties = Properties()
        properties.put(EventLoggingConstants.EventProperty.POST_EN_ORDER_HARDWARE_START_TIMESTAMP.toString(), orderHardwareStartTimestamp)
        EventLogging.logEvent(event, properties)
    }

    // No hardware required by the buckets, or nothing selected
    private val isNoHardwareRequired: Boolean
        get() = buckets.isNoHardwareRequired || selectedTypes.size == 0

    // Flattens the device lists of the selected cells in selection order and converts them to
    // names; selecting a two-device cell and then a one-device cell yields three names.
    val checkedDeviceNames: Array<String>
        get() {
            val productDevices: MutableList<List<DeviceList.Device>> = mutableListOf()
            for (item: ShoppingCellItem in checkedTypes) {
                productDevices.add(item.devices)
            }
            val devices: List<DeviceList.Device> = productDevices.flatten()
            return DeviceDataUtility.deviceTypesToNames(devices)
        }

    // Puts each device into at most one bucket, using the first matching rule in init. A device
    // that needs hardware but matches no transport or name list lands in no bucket.
    class HardwareBuckets(list: List<DeviceList.Device>) {
        private val list: List<DeviceList.Device>

        val msb: MutableList<DeviceList.Device> = ArrayList()
        val microToMini: MutableList<DeviceList.Device> = ArrayList()
        val microToMicro: MutableList<DeviceList.Device> = ArrayList()
        val microToFemale: MutableList<DeviceList.Device> = ArrayList()
        val noHardware: MutableList<DeviceList.Device> = ArrayList()

        var isNoHardwareRequired: Boolean = false
        var isInsuletOmnipodSelected: Boolean = false

        companion object {
            /**
             * An empty list leaves every bucket empty and both flags false, because
             * isNoHardwareRequired needs at least one noHardware device.
             */
            val EMPTY: HardwareBuckets = HardwareBuckets(emptyList())
        }

        init {
            this.list = list
            for (device: DeviceList.Device in list) {
                val syncDeviceType = SyncDeviceType.fromString(device.name)
                // This flag is set regardless of which bucket the device lands in.
                if (SyncDeviceType.INSULET_OMNIPOD === syncDeviceType
                    || SyncDeviceType.INSULET_DASH === syncDeviceType
                ) {
                    isInsuletOmnipodSelected = true
                }

                // Check order matters: "no hardware required" wins first, then BLUETOOTH or
                // MICROCONTROLLER transport goes to msb, and only after that are the name lists
                // consulted. A device named in a name list but with one of those transports
                // therefore goes to msb.
                if (!syncDeviceType.isHardwareRequired) {
                    noHardware.add(device)
                } else if (syncDeviceType.transportType === TransportType.BLUETOOTH
                    || syncDeviceType.transportType === TransportType.MICROCONTROLLER
                ) {
                    msb.add(device)
                } else if (listOf(*MICRO_TO_MINI_DEVICES).contains(device.name)) {
                    microToMini.add(device)
                } else if (listOf(*MICRO_TO_MICRO_DEVICES).contains(device.name)) {
                    microToMicro.add(device)
                } else if (listOf(*MICRO_TO_FEMALE_DEVICES).contains(device.name)) {
                    microToFemale.add(device)
                }
            }

            // Hardware devices that fell into no bucket do not block this flag. For example,
            // [no-hardware A, unlisted wired B] sets it true, while [no-hardware A, Bluetooth C]
            // leaves it false.
            if (noHardware.size > 0 && msb.isEmpty() && microToMicro.isEmpty()
                && microToMini.isEmpty() && microToFemale.isEmpty()
            ) {
                isNoHardwareRequired = true
            }
        }

        /**
         * Returns true for an empty list, and false at the first type whose transport is not
         * UPLOADER.
         */
        fun onlyUploaderDevices(): Boolean {
            val deviceTypes: MutableList<SyncDeviceType> = list.map{ SyncDeviceType.fromString(it.name) }.toMutableList()
            if (deviceTypes.isEmpty()) {
                return true
            }

            for (deviceType: SyncDeviceType in deviceTypes) {
                if (deviceType.transportType !== TransportType.UPLOADER) {
                    return false
                }
            }

            return true
        }

        /**
         * Same shape as onlyUploaderDevices, testing for VALIDIC transport; an empty list also
         * gives true.
         */
        fun onlyValidicDevices(): Boolean {
            val deviceTypes: MutableList<SyncDeviceType> = list.map{ SyncDeviceType.fromString(it.name) }.toMutableList()
            if (deviceTypes.isEmpty()) {
                return true
            }

            for (deviceType: SyncDeviceType in deviceTypes) {
                if (deviceType.transportType !== TransportType.VALIDIC) {
                    return false
                }
            }

            return true
        }

        /**
         * Returns true for an empty list; otherwise every type must report isV3CloudConnection.
         */
        fun onlyV3CloudConnections(): Boolean {
            val deviceTypes: MutableList<SyncDeviceType> = list.map{ SyncDeviceType.fromString(it.name) }.toMutableList()
            if (deviceTypes.isEmpty()) {
                return true
            }

            for (deviceType: SyncDeviceType in deviceTypes) {
                if (!deviceType.isV3CloudConnection) {
                    return false
                }
            }

            return true
        }
    }

    // Built fresh on every read, so it reflects the selection at the moment the flow asks for it.
    val shopBundle: Bundle
        get() {
            val b = Bundle()
            b.putString("uri", getUriForItems())
            b.putBoolean("omnipod", buckets.isInsuletOmnipodSelected)
            b.putBoolean("rquest_hardware_flow_from_sync", isHardwareReqSyncFlow)
            return b
        }

    // Each selected cell becomes its productVariantId followed by ":1", joined by commas; for
    // example, ids 11 and 42 give "11:1,42:1".
    private fun getUriForItems(): String {
        val items: MutableList<String> = selectedTypes
            .map { product: ShoppingCellItem -> product.productVariantId.toString() + ":1" }
            .toMutableList()
        var str = ""
        for (j in items.indices) {
            str += items[j]
            if (j < items.size - 1) {
                str += ","
            }
        }
        return str
    }

    // Prices the cell from the product matching the first device's productVariantId. The cell is
    // added when that product exists, when the buckets need no hardware, or for the "noHardware"
    // id; otherwise only an error is logged.
    private fun addCellItem(productId: String, devices: List<DeviceList.Device>) {
        val product: Product? = getProductByVariant(devices[0].productVariantId)
        if (product != null || buckets.isNoHardwareRequired || productId == "noHardware") {
            val enrollmentType = AppPreferences.getGKUser(this).enrollmentType
            val isDropShip = ProConnectUtility.isDropship(this)

            val variantIdNumeric: Long
            var price = 0.0
            // Dropship or unique/shared enrollment: the product's variant without a price
            if ((isDropShip || enrollmentType === GKUser.EnrollmentType.UNIQUE
                || enrollmentType === GKUser.EnrollmentType.SHARED) && product != null) {
                variantIdNumeric = product.variantId
            } else if (buckets.isInsuletOmnipodSelected && product != null
                && product.sponsorships != null && product.sponsorships!!.size > 0
                && (product.variantId == USB_C_PRODUCT_VARIANT_ID || devices.any{ it.brand.equals(INSULET_SPONSORSHIP, ignoreCase = true) })
            ) {
                // Insulet sponsorship price and variant
                val enrollmentSponsorship = product.sponsorships?.find {it.sponsor == INSULET_SPONSORSHIP}
                // When no sponsorship has sponsor equal to INSULET_SPONSORSHIP, both price and
                // variant fall back to 0.
                price = enrollmentSponsorship?.price ?: 0.0
                variantIdNumeric = enrollmentSponsorship?.variantId ?: 0
            } else {
                // Covers the "noHardware" cell and cells with no matching product; both get
                // variant 0 and price 0.0, while any other cell uses the product's own variant and
                // price.
                variantIdNumeric = if (productId == "noHardware" || product == null) 0 else product.variantId
                if (productId == "noHardware" || product == null) {
                    price = 0.0
                } else {
                    price = product.price
                }
            }

            // The callback toggles the cell in or out of selectedTypes, so a second tap removes
            // it.
            val cell = ShoppingCellItem(this, productId, devices, variantIdNumeric, price) { item: ShoppingCellItem ->
                if (!selectedTypes.contains(item)) {
                    selectedTypes.add(item)
                } else {
                    selectedTypes.remove(item)
                }

                // The shipping note is shown only while at least one cell is selected.
                if (selectedTypes.size > 0) {
                    shippingText.visibility = View.VISIBLE
                } else {
                    shippingText.visibility = View.GONE
                }

                // Price and summary are recomputed from the whole selection on every toggle.
                updatePrice()
                updateSummary(selectedTypes.size)
            }

            shoppingCartLayout.addView(cell)
            // Returning here skips the error log below.
            return
        }
        logger.e("Could not add cell item with type: " + productId
            + " and variantId: " + devices[0].productVariantId)
    }

    // Resets the selection, views, price and summary to zero before rebuilding, so a later call
    // with a new list starts clean. Cells are added in a fixed order: msb, microToMicro,
    // microToMini, microToFemale, optional usbC, then noHardware.
    fun initCells(list: List<DeviceList.Device>) {
        selectedTypes.clear()
        shoppingCartLayout.removeAllViews()
        updatePrice()
        updateSummary(0)
        buckets = HardwareBuckets(list)
        // When nothing needs hardware, deviceList is narrowed to just the noHardware devices.
        if (buckets.isNoHardwareRequired) {
            deviceList = buckets.noHardware
        }

        if (buckets.msb.size > 0)
            addCellItem("meterSyncBlue", buckets.msb)

        if (buckets.microToMicro.size > 0)
            addCellItem("microToMicro", buckets.microToMicro)

        if (buckets.microToMini.size > 0)
            addCellItem("microToMini", buckets.microToMini)

        if (buckets.microToFemale.size > 0)
            addCellItem("microToFemale", buckets.microToFemale)

        // The synthetic device carries USB_C_PRODUCT_VARIANT_ID, so addCellItem finds the USB-C
        // product; the same id also qualifies it for the sponsorship branch.
        if (AppPreferences.isUsbCNeeded(this)) {
            val usbCDevice = DeviceList.Device()
            usbCDevice.productVariantId = USB_C_PRODUCT_VARIANT_ID
            usbCDevice.nameAndroid = "usbC"
            addCellItem("usbC", listOf(usbCDevice))
        }

        if (buckets.noHardware.size > 0)
            addCellItem("noHardware", buckets.noHardware)
    }

    override val requiresShop: Boolean get() {
        return IcpaUtility.requiresShop(this)
    }

    override val hasSelection: Boolean get() {
        return !selectedTypes.isEmpty()
    }

    override val noHardwareRequired: Boolean get() {
        return buckets.isNoHardwareRequired
    }

    override val onlyValidicDevices: Boolean get() {
        return buckets.onlyValidicDevices()
    }

    // Returns the first product with that variant, or null when products has not arrived or
    // nothing matches.
    private fun getProductByVariant(variantId: Long): Product? {
        return products?.firstOrNull{ it != null && it.variantId == variantId }
    }

    // update cart summary
    private fun updateSummary(items: Int) {
        // pluralize item(s)
        val itemStringId = resources.getQuantityText(R.plurals.shopping_items, items)
        // getQuantityText picks the plural form for the count, and the format call fills in the
        // number; with items = 2, the bold cart_summary label is followed by the plural text
        // showing 2. Legacy HTML mode renders the bold tag.
        val text = String.format("<b>" + getString(R.string.cart_summary) + "</b> " + itemStringId, items)
        val spanned = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        cartSummaryText.text = spanned
    }

    // update/refresh total price
    private fun updatePrice() {
        // Sums the selected cells' prices, for example 19.99 + 0.0 = 19.99, and then formats the
        // total for the user's locale.
        var price = 0.0
        for (product: ShoppingCellItem in selectedTypes) {
            price += product.price
        }

        // update price with currency based on locale
        val user = AppPreferences.getGKUser(this)
        val priceText = LocaleUtility.getStringPriceBasedOnLocale(this, user, price)
        this.priceText.text = priceText
    }

    // Returns the same list instance as selectedTypes, not a copy.
    private val checkedTypes: List<ShoppingCellItem>
        get() {
            return selectedTypes
        }

    // Only the toolbar is offered for skinning.
    override fun getSkinnableChildren(): List<Any> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    companion object {
        /**
         * INSULET_SPONSORSHIP is matched against the brand ignoring case, but against a
         * sponsorship's sponsor exactly.
         */
        private const val INSULET_SPONSORSHIP = "insulet"

        /**
         * Entries are compared to device.name exactly, and only after the no-hardware and
         * transport checks in HardwareBuckets.
         */
        private val MICRO_TO_MINI_DEVICES = arrayOf("INSULET_OMNIPOD", "VERIO_SYNC_OR_IQ")

        private val MICRO_TO_MICRO_DEVICES = arrayOf("BAYER_CONTOUR_NEXT",
            "FREESTYLE_INSULINX",
            "FREESTYLE_NEO",
            "DEXCOM_G4",
            "DEXCOM_G4_SHARE",
            "DEXCOM_G5",
            "DEXCOM_G5_TOUCHSCREEN_RECEIVER",
            "DEXCOM_G6_TOUCHSCREEN_RECEIVER",
            "VERIO",
            "VERIO_FLEX",
            "ASCENSIA_CONTOUR_NEXT_ONE",
            "INSULET_DASH",
            "GLUCOCARD_SHINE_EXPRESS")

        private val MICRO_TO_FEMALE_DEVICES = arrayOf("BAYER_CONTOUR_NEXT_LINK",
            "BAYER_CONTOUR_NEXT_USB",
            "BAYER_CONTOUR_USB")

        /**
         * Shared by the synthetic usbC cell and the sponsorship condition in addCellItem.
         */
        private val USB_C_PRODUCT_VARIANT_ID = GKConfig.SHOPIFY_USB_C_PRODUCT_VARIANT_ID
    }
}
