/*
 * Collects and confirms the user's name and postal address during first-time setup, then syncs the
 * user to the server and moves the flow on. onCreate binds the views, prepares the view model,
 * swaps the fixed country field for a spinner, starts the country fetch and fills the fields from
 * the saved user. Fetched countries fill the country spinner behind a hint entry at position 0 and
 * preselect the saved country. Choosing a country rebuilds the state spinner for it. The fetch
 * callbacks are reused by a network-change receiver that is registered from onStart to onStop.
 * Field and selection changes call isEverythingSet, which pushes the current values into the view
 * model and enables Next only when the required fields are set; Next saves, syncs, and proceeds
 * when the sync completes.
 */
package com.garvelin.logbook.activity.ftue

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvelin.data.models.Country
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.adapter.HintSpinnerAdapter
import com.garvelin.logbook.flows.ConfirmInformationChecklist
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.ConfirmInformationViewModel
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.MockUtil
import flavor.FactoryRegistry
import flow.FlowCoordinator
import org.koin.android.ext.android.get

class ConfirmInformationActivity : LogbookBaseActivity(), ConfirmInformationChecklist {
    private lateinit var whyAddress: GarvelinTextView
    private lateinit var country: FtueEditTextWithTitle
    private lateinit var countrySpinnerLayout: RelativeLayout
    private lateinit var countrySpinner: Spinner
    private lateinit var firstName: FtueEditTextWithTitle
    private lateinit var lastName: FtueEditTextWithTitle
    private lateinit var addressView: FtueEditTextWithTitle
    private lateinit var address2: FtueEditTextWithTitle
    private lateinit var city: FtueEditTextWithTitle
    private lateinit var zipCode: FtueEditTextWithTitle
    private lateinit var regionSpinnerLayout: LinearLayout
    private lateinit var stateProvinceRegion: Spinner
    internal lateinit var nextButton: Button

    /**
     * Computed once, when the activity is constructed, from the same hardware check that decides
     * whether whyAddress is shown.
     */
    override val isWelcomeKitEligible = IcpaUtility.hardwareRequiresWelcomeKit(this)

    private var selectCountryDialog: AlertDialog? = null
    private var errorConnectingDialog: AlertDialog? = null
    /**
     * Leaves only the hint entry, so the spinner can only sit at position 0 and getSelectedCountry
     * returns null.
     */
    private val onCountryFetchError = {
        countrySpinner.adapter =
            HintSpinnerAdapter(
                activity,
                listOf<Any>(activity.getString(R.string.country)).toTypedArray(),
            )
    }
    /**
     * The hint name goes first, so spinner position p shows countryList[p - 1]. getSelectedCountry
     * applies the same offset to viewModel.countries, so the two lists must be in the same order.
     */
    private val onCountryFetchResult: (List<Country>) -> Unit = { countryList ->
        val countryNames = mutableListOf<Any>()
        countryNames.add(getString(R.string.country))
        countryList.forEach {
            countryNames.add(it.name)
        }
        if (MockUtil.isRunningTest()) {
            // In test runs the adapter is posted to the UI thread; otherwise it is set on the
            // thread that calls back.
            runOnUiThread {
                countrySpinner.adapter = HintSpinnerAdapter(this, countryNames.toTypedArray())
            }
        } else {
            countrySpinner.adapter = HintSpinnerAdapter(this, countryNames.toTypedArray())
        }
        countrySpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long,
                ) {
                    // The state list depends on the chosen country, so it is rebuilt before Next
                    // is re-evaluated.
                    updateStateSpinner()
                    nextButton.isEnabled = isEverythingSet()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {
                }
            }
        setupCountry()
    }

    /**
     * Re-runs the country fetch through the view model with the same callbacks, so a result that
     * arrives after a network change fills the spinners the same way.
     */
    private val networkStateChangedReceiver =
        NetworkStateChangedReceiver { state ->
            viewModel.networkStateChanged(state, onCountryFetchResult, onCountryFetchError)
        }

    // The view model is created through the flavor-specific factory with the application context
    private val viewModel: ConfirmInformationViewModel by arrayOf<Any>(get<Context>()).let { args ->
        lazy {
            ViewModelProvider(
                this,
                object : ViewModelProvider.Factory {
                    // Ignores modelClass and always builds ConfirmInformationViewModel through
                    // FactoryRegistry with the application context as its only argument.
                    override fun <V : ViewModel> create(modelClass: Class<V>): V {
                        @Suppress("UNCHECKED_CAST")
                        return FactoryRegistry.create(ConfirmInformationViewModel::class.java, *args) as V
                    }
                },
            ).get(ConfirmInformationViewModel::class.java)
        }
    }

    private val syncUserProgressListener =
        object : ServerSyncSession.ServerSyncProgressListener {
            override fun onStart(objectClass: Class<*>) {
                // do nothing
            }

            override fun onUpdate(
                progress: Int,
                typeCount: Int,
            ) {
                // do nothing
            }

            // Only completion and errors matter here; the flow advances once the user has synced.
            override fun onComplete() {
                FlowCoordinator.proceed(this@ConfirmInformationActivity)
            }

            override fun onError(error: Throwable) {
                SupportUtility.showTryAgainContactSupportDialog(
                    activity,
                    R.string.error,
                    R.string.product_store_error_message,
                ) {
                    // Retry runs the sync again without saving the user object again.
                    executeUserServerSync()
                }
            }
        }

    private fun getSelectedCountry(): Country? {
        // Position 0 is the hint. Position 0 gives -1 and so null; position 3 gives countries[2].
        // The result is also null while countries is not yet loaded.
        val countrySelection = countrySpinner.selectedItemPosition - 1
        return if (countrySelection >= 0) {
            viewModel.countries?.get(countrySelection)
        } else {
            null
        }
    }

    private fun getSelectedState(): Country.Subregion? {
        val selection = stateProvinceRegion.selectedItemPosition - 1
        val country = getSelectedCountry() ?: return null
        // getOrNull gives null for the hint position (-1) and for any position beyond this
        // country's subregions.
        return country.subregions.getOrNull(selection)
    }

    private fun hookUpListeners() {
        val onTextChangedListenerAdapter = OnTextChangedListenerAdapter()
        // Tapping anywhere on the region row opens the state spinner.
        regionSpinnerLayout.setOnClickListener { stateProvinceRegion.performClick() }
        // updateStateSpinner assigns its own listener to this spinner; whichever listener is
        // assigned last stays in effect. Position 0 is the hint and is ignored here.
        stateProvinceRegion.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long,
                ) {
                    if (position > 0) {
                        nextButton.isEnabled =
                            isEverythingSet()
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {
                }
            }

        // address2 gets no watcher, so editing only that field does not re-evaluate Next.
        firstName.addTextChangedListener(onTextChangedListenerAdapter)
        lastName.addTextChangedListener(onTextChangedListenerAdapter)
        addressView.addTextChangedListener(onTextChangedListenerAdapter)
        city.addTextChangedListener(onTextChangedListenerAdapter)
        zipCode.addTextChangedListener(onTextChangedListenerAdapter)
    }

    private fun initCountrySpinner() {
        // Returning false lets the spinner open normally. With no countries loaded, the touch is
        // consumed and a connection error is shown instead.
        countrySpinner.setOnTouchListener { _, _ ->
            if (!viewModel.countries.isNullOrEmpty()) {
                return@setOnTouchListener false
            }
            showConnectionError()
            return@setOnTouchListener true
        }
        viewModel.initCountries(onCountryFetchResult, onCountryFetchError)
    }

    internal fun isEverythingSet(): Boolean {
        // Has a side effect: the current field values are written to the view model before it is
        // asked whether the required fields are set.
        updateFields()
        return viewModel.areRequiredFieldsSet()
    }

    private fun setAddressTextVisibility() {
        // The explanation text is stored as HTML and rendered with legacy parsing.
        val text = HtmlCompat.fromHtml(getString(R.string.why_address_text), HtmlCompat.FROM_HTML_MODE_LEGACY)
        whyAddress.text = text
        whyAddress.visibility =
            if (IcpaUtility.hardwareRequiresWelcomeKit(this)) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    private fun setupCountry() {
        // Nothing is selected when the countries are not loaded or the user has no saved country.
        val countries = viewModel.countries ?: return
        val savedCountry = viewModel.user.address?.country ?: return
        // A case-insensitive match on either name or code is accepted, and the first match wins.
        // For example, a saved "us" matching code "US" at index 4 selects position 5.
        countries.forEachIndexed { index, country ->
            if (country.name.lowercase() == savedCountry.lowercase() ||
                country.code.lowercase() == savedCountry.lowercase()
            ) {
                if (MockUtil.isRunningTest()) {
                    activity.runOnUiThread {
                        countrySpinner.setSelection(index + 1)
                    }
                } else {
                    countrySpinner.setSelection(index + 1)
                }
                return
            }
        }
    }

    private fun setupFields() {
        val user = viewModel.user
        val userAddress = user.address
        val context = activity
        zipCode.setImeOptions(EditorInfo.IME_ACTION_DONE)
        // This fixed country field is hidden by updateGarvelinUi in favour of the spinner.
        country.setText(context.getString(R.string.united_states_of_america))
        country.isEnabled = false

        firstName.setText(user.firstName)
        lastName.setText(user.lastName)

        userAddress?.let { address ->
            addressView.setText(address.line1)
            address2.setText(address.line2)
            city.setText(address.city)
            zipCode.setText(address.zipcode)
            val stateArray = viewModel.stateArray
            // Only an exact match against viewModel.stateArray is selected, shifted by 1 for the
            // hint entry.
            for (index in stateArray.indices) {
                if (stateArray[index] == address.state) {
                    stateProvinceRegion.setSelection(index + 1)
                    break
                }
            }
        }

        // The user object is saved before the sync, so the sync sends the values last pushed by
        // isEverythingSet.
        nextButton.setOnClickListener {
            viewModel.saveUserObject()
            executeUserServerSync()
        }

        // Sets Next's initial state from the prefilled values before any listener fires.
        nextButton.isEnabled = isEverythingSet()

        hookUpListeners()
        setAddressTextVisibility()
        context.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    private fun showConnectionError() {
        // The dialog is built once and reused, and is shown only when it is not already showing,
        // so repeated touches do not stack dialogs.
        if (errorConnectingDialog == null) {
            errorConnectingDialog =
                AlertDialog
                    .Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.there_are_issues_connecting_to_garvelin)
                    .setPositiveButton(R.string.ok, null)
                    .create()
        }

        errorConnectingDialog?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    private fun showSelectCountryDialog() {
        // Same build-once, show-if-hidden pattern as the connection error dialog.
        if (selectCountryDialog == null) {
            selectCountryDialog =
                AlertDialog
                    .Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.select_country_error)
                    .setPositiveButton(R.string.ok, null)
                    .create()
        }

        selectCountryDialog?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    private fun sortSubregions(subregions: MutableList<Country.Subregion>) {
        // Sorts in place by String.compareTo, which is case-sensitive, so names beginning with
        // uppercase letters sort before those beginning with lowercase.
        subregions.sortWith(Comparator { o1, o2 -> o1.name.compareTo(o2.name) })
    }

    private fun updateFields() {
        val stateCode = getSelectedState()?.code
        val countryCode = getSelectedCountry()?.code

        // When no state or country resolves, nothing is pushed and the view model keeps its
        // earlier values, so areRequiredFieldsSet answers from those.
        if (stateCode != null && countryCode != null) {
            viewModel.updateFields(
                firstName.text.toString(),
                lastName.text.toString(),
                addressView.text.toString(),
                address2.text.toString(),
                city.text.toString(),
                stateCode,
                zipCode.text.toString(),
                countryCode,
            )
        }
    }

    private fun updateGarvelinUi() {
        activity
        // The fixed country field is replaced by the selectable country spinner.
        country.visibility = View.GONE
        countrySpinnerLayout.visibility = View.VISIBLE
        (firstName.layoutParams as LinearLayout.LayoutParams)
            .also {
                // The top margin is removed from the first-name field, now directly below the
                // country spinner.
                it.topMargin = 0
                firstName.layoutParams = it
            }
    }

    internal fun updateStateSpinner() {
        val context = activity
        val selectedCountry = getSelectedCountry()
        // The touch listener captures the country chosen at rebuild time. It shows a dialog when
        // that country has no subregions but returns false, so the spinner still opens showing
        // only the hint.
        stateProvinceRegion.setOnTouchListener { _, _ ->
            if (selectedCountry?.subregions.isNullOrEmpty()) {
                showSelectCountryDialog()
            }
            return@setOnTouchListener false
        }

        val stateNames = mutableListOf<Any>()
        stateNames.add(context.getString(R.string.state_province_region))
        selectedCountry?.let {
            // Sorting the country's own subregion list in place keeps its indices in step with the
            // displayed names, which getSelectedState relies on.
            sortSubregions(selectedCountry.subregions as MutableList<Country.Subregion>)
            selectedCountry.subregions.forEach {
                stateNames.add(it.name)
            }
        }

        stateProvinceRegion.adapter =
            HintSpinnerAdapter(context, stateNames.toTypedArray())

        stateProvinceRegion.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long,
                ) {
                    nextButton.isEnabled = isEverythingSet()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>) {
                    // do nothing
                }
            }
        val savedState = viewModel.user.address?.state?.lowercase()

        // Defaults to position 1, the first subregion, when the saved state matches none of them.
        var index = 1
        if (savedState != null && selectedCountry != null && !selectedCountry.subregions.isNullOrEmpty()) {
            for (i in selectedCountry.subregions.indices) {
                val subregion = selectedCountry.subregions[i]
                // Matches by code or name, ignoring case. For example, a saved "on" equal to code
                // "ON" at index 8 selects position 9.
                if (savedState == subregion.code.lowercase() ||
                    savedState == subregion.name.lowercase()
                ) {
                    index = 1 + i
                    break
                }
            }
            stateProvinceRegion.setSelection(index)
        } else if (stateProvinceRegion.adapter.count > 1) {
            // With no saved state, the first real entry is selected if there is one. Without a
            // country the adapter holds only the hint, so nothing is selected.
            stateProvinceRegion.setSelection(1)
        }
    }

    fun executeUserServerSync() {
        // Test runs skip the server sync and proceed right away.
        if (!MockUtil.isRunningTest()) {
            ServerSyncUtility.syncUser(this, syncUserProgressListener)
        } else {
            FlowCoordinator.proceed(this)
        }
    }

    // region Skinnable

    override fun getSkinnableChildren(): List<Any> =
        listOf(findViewById<View>(R.id.toolbar))

    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_information)
        whyAddress = findViewById(R.id.whyAddress)
        country = findViewById(R.id.country)
        countrySpinnerLayout = findViewById(R.id.countrySpinnerLayout)
        countrySpinner = findViewById(R.id.countrySpinner)
        firstName = findViewById(R.id.firstName)
        lastName = findViewById(R.id.lastName)
        addressView = findViewById(R.id.address)
        address2 = findViewById(R.id.address2)
        city = findViewById(R.id.city)
        zipCode = findViewById(R.id.zipCode)
        regionSpinnerLayout = findViewById(R.id.regionSpinnerLayout)
        stateProvinceRegion = findViewById(R.id.stateProvinceRegion)
        nextButton = findViewById(R.id.nextButton)
        viewModel.setup()
        setUpToolbarTitle(viewModel.flavoredTitle, null, isRedesign, false)
        updateGarvelinUi()
        initCountrySpinner()
        setupFields()
    }

    override fun onStart() {
        super.onStart()
        // Listens for the "networkChangeAction" broadcast only while the activity is started;
        // onStop unregisters it.
        ContextCompat.registerReceiver(
            this,
            networkStateChangedReceiver,
            IntentFilter("networkChangeAction"),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the registration in onStart.
        unregisterReceiver(networkStateChangedReceiver)
    }

    private inner class OnTextChangedListenerAdapter : TextWatcher {
        override fun beforeTextChanged(
            charSequence: CharSequence,
            start: Int,
            count: Int,
            after: Int,
        ) {
            // do nothing
        }

        override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            before: Int,
            count: Int,
        ) {
            // do nothing
        }

        override fun afterTextChanged(editable: Editable) {
            // Every watched text edit re-evaluates Next, which also pushes the values into the
            // view model.
            nextButton.isEnabled = isEverythingSet()
        }
    }
}
