/*
 * Builds a settings screen that shows device permission rows, a clinical research opt-in, a list
 * of partner consents and two policy links, and sends almost every tap to an injected view model.
 * onCreate looks up the views and hides the alarms row below Android 14. It then logs an analytics
 * event, applies the redesign skin, wires the rows in bindViews, subscribes to view-model events
 * and checks for a deep-link extra. onResume refreshes each permission status text and asks the
 * view model to reload partner consents. The consents LiveData then feeds the inner adapter and
 * toggles the empty view. Each consent row hands its switch and info-icon taps back to the view
 * model, whose events open the consent detail or withdrawal screens.
 */
package com.garvelin.logbook.activity.redesign

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.data.models.PartnerConsent
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.library.utilities.isNndemConsent
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.PartnerConsentActivity
import com.garvelin.logbook.activity.WithdrawConsentActivity
import com.garvelin.logbook.ui.MaxWidthButton
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.redesign.DataSharingActivityViewModel
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.ui.views.PermissionView
import com.garvelin.ui.views.RedesignMaxWidthButton
import org.koin.core.component.inject

class DataSharingActivity : LogbookBaseActivity() {

    companion object {
        /**
         * Both URLs are only used by the two policy buttons in bindViews, which pass them to
         * viewModel.openBrowser.
         */
        private const val GARVELIN_PRIVACY_URL = "https://www.company.example/privacy"
        private const val GARVELIN_TERMS_URL = "https://www.company.example/terms-of-use/"
    }

    /**
     * Resolved through Koin on first access; the inner adapter and its view holders use this same
     * instance.
     */
    private val viewModel: DataSharingActivityViewModel by inject()

    /**
     * All of these are assigned in onCreate before bindViews runs; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pvLocation: PermissionView
    private lateinit var pvNearbyDevices: PermissionView
    private lateinit var vNearbyDevicesDivider: View
    private lateinit var pvCamera: PermissionView
    private lateinit var pvMicrophone: PermissionView
    private lateinit var pvAlarms: PermissionView
    private lateinit var pvBatteryOptimization: PermissionView
    private lateinit var btnPrivacyPolicy: MaxWidthButton
    private lateinit var btnTermsOfUse: MaxWidthButton
    private lateinit var clinicalResearchCard: CardView
    private lateinit var switchClinicalResearch: SwitchCompat
    private lateinit var tvClinicalResearchInfo: GarvelinTextView
    private lateinit var consentsLayout: RecyclerView
    private lateinit var consentsEmptyView: GarvelinTextView
    private lateinit var scrollDataSharing: NestedScrollView

    private fun bindViews() {
        pvLocation.setTitleText(getString(R.string.location))
        pvLocation.setBodyText(getString(R.string.location_permission_must_be_set_to_allow_explanation))
        pvLocation.setOnClickListener { viewModel.onLocationClick(this) }

        // The row and its divider read the same flag, so they are always shown or hidden together.
        pvNearbyDevices.isVisible = viewModel.getNearbyDevicesVisible()
        pvNearbyDevices.setTitleText(getString(R.string.nearby_devices))
        pvNearbyDevices.setBodyText(getString(R.string.nearby_devices_permission_explanation))
        pvNearbyDevices.setOnClickListener { viewModel.onNearbyDevicesClick(this) }
        vNearbyDevicesDivider.isVisible = viewModel.getNearbyDevicesVisible()

        pvCamera.setTitleText(getString(R.string.camera))
        pvCamera.setBodyText(getString(R.string.camera_permission_explanation))
        pvCamera.setOnClickListener { viewModel.onCameraClick(this) }

        pvMicrophone.setTitleText(getString(R.string.microphone))
        pvMicrophone.setBodyText(getString(R.string.microphone_permission_short_explanation))
        pvMicrophone.setOnClickListener { viewModel.onMicrophoneClick(this) }

        pvBatteryOptimization.setTitleText(getString(R.string.battery_optimization))
        pvBatteryOptimization.setBodyText(getString(R.string.battery_optimization_permission_explanation))
        pvBatteryOptimization.setOnClickListener { viewModel.onBatteryOptimizationClick(this) }

        pvAlarms.setTitleText(getString(R.string.alarms_permission))
        pvAlarms.setBodyText(getString(R.string.alarms_permission_explanation))
        pvAlarms.setOnClickListener { viewModel.onAlarmsPermissionsClick(this) }

        btnPrivacyPolicy.setOnClickListener {
            viewModel.openBrowser(this, GARVELIN_PRIVACY_URL)
        }
        btnTermsOfUse.setOnClickListener {
            viewModel.openBrowser(this, GARVELIN_TERMS_URL)
        }

        // The stored state is applied before the listener is attached, so setting the initial
        // value does not call consentToPatientResearch.
        switchClinicalResearch.isChecked = viewModel.getHasPatientResearchConsent()
        switchClinicalResearch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.consentToPatientResearch(isChecked)
        }

        // The adapter starts empty; each consents emission replaces its whole list.
        val adapter = PartnerConsentAdapter(emptyList())
        consentsLayout.adapter = adapter
        viewModel.consents.observe(this, Observer {
            // A null emission hides both the empty view and the list, an empty list shows only the
            // empty view, and a non-empty list shows only the list.
            consentsEmptyView.isVisible = it?.isEmpty() == true
            consentsLayout.isVisible = it != null && !it.isEmpty()

            adapter.consents = it ?: emptyList()
            // Because the whole list is swapped, every row is rebound rather than diffed.
            adapter.notifyDataSetChanged()
        })

        setupPatientResearchCard()

    }

    private fun handleDeepLink(intent: Intent) {
        // Only the presence of the extra matters; any non-null string triggers the scroll and its
        // value is not read.
        val deepLinkDestination = intent.getStringExtra("data_sharing")
        deepLinkDestination?.let {
            // Opened through the data sharing deep link: scroll towards the bottom of the page
            scrollDataSharing.post {
                // Posting defers the scroll until after layout, so fullScroll works with the
                // measured content height.
                scrollDataSharing.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    private fun handleEvents() {
        // Tied to the activity lifecycle, so events arriving while the screen is stopped are
        // delivered when it starts again.
        viewModel.events.observe(this) { event ->
            when (event) {
                is DataSharingActivityViewModel.Event.PartnerConsentActivityEvent -> PartnerConsentActivity.startActivityForInformation(
                    this,
                    event.consent
                )
                is DataSharingActivityViewModel.Event.WithDrawConsentEvent -> {
                    // The withdrawal screen receives the consent under the "partnerConsent" key.
                    startActivity(Intent(this, WithdrawConsentActivity::class.java).putExtra(
                        "partnerConsent",
                        event.consent
                    ))
                }
            }
        }
    }

    private fun openLearnMore() {
        // The event is logged before the view model's intent is started.
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.PATIENT_RESEARCH_LEARN_MORE)
        this.startActivity(viewModel.patientResearchIntent())
    }

    private fun refreshPermissionStatusViews() {
        pvLocation.setStatusText(viewModel.getLocationStatusText())
        pvNearbyDevices.setStatusText(viewModel.getNearbyDevicesStatusText())
        // The alarms status is set only on API 34 and above, which matches onCreate hiding the row
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            pvAlarms.setStatusText(viewModel.getAlarmsStatusText())
        }
        pvCamera.setStatusText(viewModel.getCameraStatusText())
        pvMicrophone.setStatusText(viewModel.getMicrophoneStatusText())
        pvBatteryOptimization.setStatusText(viewModel.getBatteryOptimizationStatusText())
    }

    private fun setupPatientResearchCard() {
        val showClinicalResearchOptIn = viewModel.getShowClinicalResearchOptIn()
        if (showClinicalResearchOptIn) {
            clinicalResearchCard.isVisible = true
            // The learn-more text is substituted into the registry template, so the formatted
            // result must contain it verbatim.
            val spanned = this.getString(R.string.clinical_research_registry_info, getString(R.string.device_learn_more))
            val stringSpan = SpannableString(spanned)
            val clickableSpannable = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openLearnMore()
                }
            }
            // indexOf finds the first occurrence only. For example, a learn-more text of 10
            // characters found at index 40 gives a span from 40 to 50, with the end exclusive.
            val learnMoreStringIndexStart = spanned.indexOf(getString(R.string.device_learn_more))
            val learnMoreStringIndexEnd = learnMoreStringIndexStart + getString(R.string.device_learn_more).length
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is inserted at either
            // edge.
            stringSpan.setSpan(clickableSpannable, learnMoreStringIndexStart, learnMoreStringIndexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tvClinicalResearchInfo.text = stringSpan
            // Without LinkMovementMethod the ClickableSpan never receives taps.
            tvClinicalResearchInfo.movementMethod = LinkMovementMethod.getInstance()
            tvClinicalResearchInfo.setLinkTextColor(ContextCompat.getColor(this, R.color.actionPrimary))
            // A tap anywhere on the text view also opens the learn-more page, not only a tap on
            // the linked words.
            tvClinicalResearchInfo.setOnClickListener {
                openLearnMore()
            }
        } else {
            // When the opt-in is not offered, the card is hidden and none of its text or click
            // handling is set up.
            clinicalResearchCard.isVisible = false
        }
    }

    override fun getSkinnableChildren(): List<View> {
        // Only the toolbar takes part in re-skinning.
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_sharing)

        pvLocation = findViewById(R.id.pvLocation)
        pvNearbyDevices = findViewById(R.id.pvNearbyDevices)
        vNearbyDevicesDivider = findViewById(R.id.vNearbyDevicesDivider)
        pvCamera = findViewById(R.id.pvCamera)
        pvMicrophone = findViewById(R.id.pvMicrophone)
        pvAlarms = findViewById(R.id.pvAlarms)
        pvBatteryOptimization = findViewById(R.id.pvBatteryOptimization)
        btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy)
        btnTermsOfUse = findViewById(R.id.btnTermsOfUse)
        clinicalResearchCard = findViewById(R.id.clinicalResearchCard)
        switchClinicalResearch = findViewById(R.id.switchClinicalResearch)
        tvClinicalResearchInfo = findViewById(R.id.tvClinicalResearchInfo)
        consentsLayout = findViewById(R.id.consentsLayout)
        consentsEmptyView = findViewById(R.id.consentsEmptyView)
        scrollDataSharing = findViewById(R.id.scrollDataSharing)

        // The row stays in the layout but is hidden, and refreshPermissionStatusViews skips its
        // status on these versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            pvAlarms.isVisible = false
        }

        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.DATA_SHARING_ACCESSED)

        // The skin must be assigned before readAndApplySkin reads it.
        skin = RedesignSkin
        setUpToolbarTitle(R.string.data_sharing_and_privacy, null, true, false)
        readAndApplySkin()
        bindViews()
        handleEvents()
        // This runs last, after all views are bound, so the posted scroll measures the complete
        // page.
        handleDeepLink(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Adds the close item; the base implementation supplies the return value.
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including close, is handled by the base activity's redesign handler.
        return onOptionsItemSelectedRedesign(item)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results go to PermissionsUtil after the framework call, so it can finish whatever
        // request a row's click started.
        PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here means status texts reflect changes made while the screen was paused,
        // such as returning from system settings.
        refreshPermissionStatusViews()
        consentsLayout.removeAllViews()
        // The reload arrives through the consents observer registered in bindViews, which redraws
        // the list.
        viewModel.loadPartnerConsents()
    }

    /**
     * Declared inner so rows can use the activity's viewModel and getString.
     */
    inner class PartnerConsentAdapter(var consents: List<PartnerConsent>) :
        RecyclerView.Adapter<PartnerConsentAdapter.ViewHolder>() {
        override fun getItemCount(): Int {
            return consents.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(consents[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Rows are inflated from row_partner_consent, with the list as parent so the row keeps
            // its match_parent width. Each holder looks up its consentButton when bound.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_partner_consent, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            fun bind(consent: PartnerConsent) {
                // The button is looked up again on every bind rather than cached in the holder.
                val consentButton = view.findViewById<RedesignMaxWidthButton>(R.id.consentButton)
                // Consents for which isNndemConsent is true use a fixed string resource as their
                // title; all other consents show their partner field.
                consentButton.setTitle(
                    (if (consent.isNndemConsent())
                        getString(R.string.dialoq_id_share_title)
                    else
                        consent.partner)!!
                )
                // The subtitle is made visible only when the view model returns a value for this
                // consent; otherwise it is hidden, which matters because recycled rows may still
                // show a previous subtitle.
                viewModel.getConsentSubtitle(consent)?.let {
                    consentButton.setSubtitleIsVisible(true)
                    consentButton.setSubtitle(it)
                } ?: consentButton.setSubtitleIsVisible(false)
                // Only the AGREE choice shows the switch as on; every other choice shows it as
                // off.
                consentButton.setSwitchIsChecked(consent.choice == PartnerConsent.Choice.AGREE, )
                consentButton.setOnButtonSwitchClickListener { switch ->
                    viewModel.interact(switch.isChecked, consent)
                }
                consentButton.setInfoIconOnClickListener {
                    // The info icon passes the bound consent to the view model rather than opening
                    // a screen directly.
                    viewModel.openPartnerConsent(consent)
                }
            }
        }
    }

}
