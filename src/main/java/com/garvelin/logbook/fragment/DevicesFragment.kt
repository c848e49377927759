/*
 * Builds the devices settings screen. After the layout is inflated and its widgets are bound, the
 * activity-created step decides whether the user is from the USA. It then wires buttons, switches
 * and divider margins from user preferences and consent state. The msb button and the sync switch
 * appear only for US users. The Verio and Insulet share switches write consent changes straight
 * through ConsentsManager, while the sync switch may need a microphone permission whose result
 * comes back through onRequestPermissionsResult. On every resume in CRO configuration, the partner
 * consent rows are rebuilt from stored preferences.
 */
package com.garvelin.logbook.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import app.preferences.AppPreferences

import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.models.PartnerConsent
import com.garvelin.data.util.isFromUsa
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.library.utilities.isNndemConsent
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.BleSettingsActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.MeterTimeSettingsActivity
import com.garvelin.logbook.activity.PartnerConsentActivity
import com.garvelin.logbook.activity.WithdrawConsentActivity
import com.garvelin.logbook.activity.redesign.DevicesActivity
import com.garvelin.logbook.ui.MaxWidthButton
import com.garvelin.logbook.utility.ToolbarUtility
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.GKConfig

import java.util.Locale

class DevicesFragment : GarvelinBaseFragment() {

    private lateinit var msb: MaxWidthButton
    private lateinit var meterTimeSettings: MaxWidthButton
    private lateinit var syncWithMsc: MaxWidthButton
    private lateinit var shareVerioData: MaxWidthButton
    private lateinit var shareDataInsulet: MaxWidthButton
    private lateinit var shareVerioDivider: View
    private lateinit var shareInsuletDivider: View
    private lateinit var shareVerioDataSection: LinearLayout
    private lateinit var shareDataInsuletSection: LinearLayout
    private lateinit var consentViewHolder: LinearLayout
    /**
     * Starts true, so any user not confirmed as from the USA gets the reduced screen. It is
     * cleared only in onActivityCreated, before setUpView reads it.
     */
    private var isCountryOutsideOfUS = true

    /**
     * Gives the switch position, whereas the NotNull variants decide whether the Verio or Insulet
     * section is shown at all.
     */
    private val insuletShareDataValue: Boolean
        get() = ConsentsManager.hasAgreedTo(GKConsent.AgreementType.INSULET)

    private val insuletShareDataValueNotNull: Boolean
        get() = ConsentsManager.hasConsentedTo(GKConsent.AgreementType.INSULET)

    private val verioShareDataValue: Boolean
        get() = ConsentsManager.hasAgreedTo(GKConsent.AgreementType.VERIO)

    private val verioShareDataValueNotNull: Boolean
        get() = ConsentsManager.hasConsentedTo(GKConsent.AgreementType.VERIO)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.profile_devices_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        msb = view.findViewById(R.id.msb)
        meterTimeSettings = view.findViewById(R.id.meterTimeSettings)
        syncWithMsc = view.findViewById(R.id.syncWithMsc)
        shareVerioData = view.findViewById(R.id.shareVerioData)
        shareDataInsulet = view.findViewById(R.id.shareDataInsulet)
        shareVerioDivider = view.findViewById(R.id.shareVerioDivider)
        shareInsuletDivider = view.findViewById(R.id.shareInsuletDivider)
        shareVerioDataSection = view.findViewById(R.id.shareVerioDataSection)
        shareDataInsuletSection = view.findViewById(R.id.shareDataInsuletSection)
        consentViewHolder = view.findViewById(R.id.consentViewHolder)
    }

    /**
     * The country flag must be settled before setUpView, because both setUpView and setUpSwitches
     * branch on it. onViewCreated has already bound every lateinit view used here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupTitle()
        if (AppPreferences.getGKUser(context).isFromUsa()) {
            isCountryOutsideOfUS = false
        }
        setUpView()
    }

    private fun setUpView() {
        if (isCountryOutsideOfUS) {
            msb.visibility = View.GONE
        } else {
            msb.setOnClickListener(ButtonClickListener())
        }
        meterTimeSettings.setOnClickListener(ButtonClickListener())
        setUpSwitches()
        setUpDividers()
    }

    private fun setUpSwitches() {
        if (isCountryOutsideOfUS) {
            syncWithMsc.visibility = View.GONE
        } else {
            // The switch starts from the stored preference, which is evaluated with
            // BlePairingUtility::isMscUser passed as a function reference.
            syncWithMsc.setSwitchState(AppPreferences.shouldShowMsbVsMscDialog(context, BlePairingUtility::isMscUser))
            syncWithMsc.setOnCheckedChangeListener { _, checked ->
                AppPreferences.setChangedValueOfMscSwitch(context, true)
                if (checked) {
                    // When the permission is still missing, nothing is stored here. The switch
                    // stays visually on until onRequestPermissionsResult re-reads the preference
                    // and resets it.
                    if (checkPermissions()) {
                        AppPreferences.setShowMsbVsMscDialog(context, true)
                    }
                } else {
                    AppPreferences.setShowMsbVsMscDialog(context, false)
                }
            }
        }

        // A section is shown only when a consent exists for its agreement type, and its switch
        // then reflects whether that consent was agreed.
        shareVerioDataSection.visibility = if (verioShareDataValueNotNull) View.VISIBLE else View.GONE
        shareVerioData.setSwitchState(verioShareDataValue)
        shareVerioData.setOnCheckedChangeListener { _, checked ->
            onShareVerioDataValueChange(checked)
        }

        shareDataInsuletSection.visibility = if (insuletShareDataValueNotNull) View.VISIBLE else View.GONE
        shareDataInsulet.setSwitchState(insuletShareDataValue)
        shareDataInsulet.setOnCheckedChangeListener { _, checked ->
            onShareInsuletDataValueChange(checked)
        }

        shareDataInsulet.setOnInfoIconClickListener {
            showInsuletShareDataInfo()
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it starts a permission
     * request and returns false, so the caller leaves the decision to the result callback.
     */
    private fun checkPermissions(): Boolean {
        return if (PermissionsUtil.hasPermissions(context, arrayOf(Manifest.permission.RECORD_AUDIO))) {
            true
        } else {
            PermissionsUtil.checkPermissions(this, Manifest.permission.RECORD_AUDIO)
            false
        }
    }

    private fun onShareVerioDataValueChange(checked: Boolean) {
        ConsentsManager.consentTo(GKConsent.AgreementType.VERIO, checked)
    }

    private fun onShareInsuletDataValueChange(checked: Boolean) {
        ConsentsManager.consentTo(GKConsent.AgreementType.INSULET, checked)
    }

    /**
     * Changes and returns the view's existing LinearLayout params, so the view must sit in a
     * LinearLayout or the cast throws. The 20dp is converted to pixels by display density (density
     * 2.0 gives 40 px) and applied to the left and right sides only.
     */
    private fun getMargins(view: View): LinearLayout.LayoutParams {
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, context?.resources?.displayMetrics).toInt()
        layoutParams.setMargins(px, 0, px, 0)
        return layoutParams
    }

    /**
     * Each divider's inset depends on the other section's consent. The Verio divider is inset when
     * an Insulet consent exists, and the Insulet divider when a Verio consent exists.
     * requestLayout makes the new margins take effect.
     */
    private fun setUpDividers() {
        if (insuletShareDataValueNotNull) {
            shareVerioDivider.layoutParams = getMargins(shareVerioDivider)
            shareVerioDivider.requestLayout()
        }

        if (verioShareDataValueNotNull) {
            shareInsuletDivider.layoutParams = getMargins(shareInsuletDivider)
            shareInsuletDivider.requestLayout()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionsUtil handles the result first; after that, only request code 36 updates the
        // sync switch.
        PermissionsUtil.onRequestPermissionsResult(requireActivity(), requestCode, permissions, grantResults)

        when (requestCode) {
            36 -> {
                // An empty result array, as on an interrupted request, or a denial leaves the
                // preference unchanged. In every case the switch is then reset from the stored
                // preference, which undoes a check made while permission was missing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppPreferences.setShowMsbVsMscDialog(context, true)
                }
                syncWithMsc.setSwitchState(AppPreferences.shouldShowMsbVsMscDialog(context, BlePairingUtility::isMscUser))
            }
        }
    }

    /**
     * One listener class serves both buttons and dispatches on the view id. Both launches pass the
     * fragment's skin as an extra.
     */
    private inner class ButtonClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.msb -> launchActivity(BleSettingsActivity::class.java) { it.putExtra("skin", skin) }
                R.id.meterTimeSettings -> launchActivity(MeterTimeSettingsActivity::class.java) { it.putExtra("skin", skin) }
            }
        }
    }

    /**
     * The lambda fills in extras before the activity starts. If the fragment is detached and
     * context is null, no activity is started.
     */
    private fun launchActivity(c: Class<out Activity>, function: (it: Intent) -> Unit = {}) {
        val i = Intent(context, c)
        function.invoke(i)
        context?.startActivity(i)
    }

    override fun onResume() {
        super.onResume()
        // Rows are rebuilt on each resume so they show the consents stored at that moment,
        // including changes made in activities opened from this screen.
        if (GKConfig.isCro(requireContext())) {
            setupConsentViews()
        }
    }

    private fun setupConsentViews() {
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        consentViewHolder.removeAllViews()
        val layoutInflater = LayoutInflater.from(context)
        for (partnerConsent in AppPreferences.getPartnerConsents(context)) {
            // The row is inflated without a parent, so its layout params come from addView.
            val view = layoutInflater.inflate(R.layout.row_partner_consent_legacy, null)
            val shareDataButton = view.findViewById<MaxWidthButton>(R.id.shareDataButton)
            // NNDEM consents get a fixed title; other rows insert the partner name into the
            // string.
            if (partnerConsent.isNndemConsent()) {
                shareDataButton.setTitle(getString(R.string.dialoq_id_share_title))
            } else {
                shareDataButton.setTitle(getString(R.string.share_data_with_partner, partnerConsent.partner))
            }
            shareDataButton.setSwitchState(partnerConsent.choice === PartnerConsent.Choice.AGREE)
            shareDataButton.setOnInfoIconClickListener { PartnerConsentActivity.startActivityForInformation(shareDataButton.context, partnerConsent) }
            shareDataButton.setOnCheckedChangeListener { _, checked ->
                if (!checked) {
                    // Turning off the NNDEM partner is saved here directly as DISAGREE; that
                    // partner is matched by lowercasing its name and comparing it with the
                    // agreement's json value. For other partners nothing is saved here, and
                    // WithdrawConsentActivity is opened instead.
                    if (partnerConsent.partner.lowercase(Locale.getDefault()) == GKConsent.AgreementType.NNDEM.json) {
                        ConsentsManager.updatePartnerConsent(partnerConsent.copy(choice = PartnerConsent.Choice.DISAGREE))
                    } else
                        startActivity(Intent(shareDataButton.context, WithdrawConsentActivity::class.java).putExtra("partnerConsent", partnerConsent))
                } else {
                    // Turning a switch on saves a copy of the consent with choice set to AGREE.
                    ConsentsManager.updatePartnerConsent(partnerConsent.copy(choice = PartnerConsent.Choice.AGREE))
                }
            }

            consentViewHolder.addView(view)
        }
    }

    private fun showInsuletShareDataInfo() {
        // The expected host activity type depends on the redesign flag, and a null activity skips
        // the dialog.
        if (isRedesign) {
            (activity as DevicesActivity?)?.showInsuletDataDialog()
        } else {
            (activity as MainActivity?)?.showInsuletDataDialog()
        }
    }

    fun setupTitle() {
        // The toolbar title is set only for the legacy layout, which needs the host to be an
        // AppCompatActivity with a toolbar view.
        if (!GKConfig.isRedesign(requireContext())) {
            ToolbarUtility.setTitle(activity as AppCompatActivity, R.id.toolbar, R.string.profile)
        }
    }
}
