/*
 * Drives a data-sharing screen. It holds partner consents as LiveData, sends one-off events for
 * withdrawal confirmation and opening a partner, keeps the patient registry consent in the local
 * database, and gives status text and click handlers for device permissions. Partner consent
 * changes go through ConsentsManager. Its callback starts a server sync of consents and then
 * replaces the whole list with the models it returns. Unchecking any partner other than the NNDEM
 * one writes nothing and only emits WithDrawConsentEvent, so the observer must follow up. Each
 * status getter asks the system at call time, so its text is only as fresh as the last call.
 */
package com.garvelin.logbook.viewmodel.redesign

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.gkmodels.consents.GKConsent.AgreementType
import com.garvelin.data.gkmodels.consents.GKConsent.Choice
import com.garvelin.data.models.PartnerConsent
import com.garvelin.data.util.isFromUsa
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.redesign.PatientResearchInfoActivity
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.util.BatteryUtility
import com.garvelin.util.DateUtil

import java.util.Date
import java.util.Locale

import app.preferences.AppPreferences

class DataSharingActivityViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Empty until loadPartnerConsents or a consent update callback sets it.
     */
    private val _consents: MutableLiveData<List<PartnerConsent>> = MutableLiveData(listOf())
    val consents: LiveData<List<PartnerConsent>> = _consents

    /**
     * Has no initial value, so observers receive nothing until an interaction posts an event.
     */
    private val _events = MutableLiveData<Event>()
    val events: MutableLiveData<Event> = _events

    sealed class Event {
        data class WithDrawConsentEvent(val consent: PartnerConsent) : Event()
        data class PartnerConsentActivityEvent(val consent: PartnerConsent) : Event()
    }

    // Stored patient registry consent, or a new one stamped with the current time.
    private fun loadConsent(): GKConsent {
        // Of several matching rows, the one with the earliest timestamp wins. Timestamps are
        // ISO-8601 strings, which sort in time order when they share one format.
        val helper = DatabaseHelper.getHelper(app)
        val consentDao = helper.consentDao
        return consentDao
            .queryForAll()
            .filter { it.agreementType == AgreementType.PATIENT_REGISTRY.json }
            .sortedBy { it.timestamp }
            .firstOrNull() ?: GKConsent().apply {
            agreementType = AgreementType.PATIENT_REGISTRY.json
            // This record is not saved here. Only consentToPatientResearch writes it, and it keeps
            // this first timestamp on later changes.
            timestamp = DateUtil.formatDateAsISO8601GmtNoMsString(Date())
        }
    }

    /**
     * Reads the database on every call, and anything other than AGREE counts as no consent.
     */
    fun getHasPatientResearchConsent() = loadConsent().choice == Choice.AGREE

    fun consentToPatientResearch(toAgree: Boolean) {
        val consent = loadConsent().apply {
            choice = if (toAgree) Choice.AGREE else Choice.DISAGREE
        }

        val helper = DatabaseHelper.getHelper(app)
        val consentDao = helper.consentDao
        // Writes the same record on each toggle: a new record on the first call, the earliest
        // existing row after that.
        consentDao.createOrUpdate(consent)

        EventLogging.logEvent(
            if (toAgree) AnalyticsEvent.PATIENT_RESEARCH_ACCEPT else AnalyticsEvent.PATIENT_RESEARCH_DECLINE,
        )
    }

    fun patientResearchIntent() = Intent(app, PatientResearchInfoActivity::class.java)
    fun getShowClinicalResearchOptIn() = AppPreferences.getGKUser(app).isFromUsa()

    fun interact(isChecked: Boolean, consent: PartnerConsent) {
        // The partner name is lowercased before being compared to the NNDEM json value. For that
        // partner, unchecking writes DISAGREE at once, with no confirmation event.
        if (!isChecked && consent.partner.lowercase(Locale.getDefault()) == AgreementType.NNDEM.json) {
            ConsentsManager.updatePartnerConsent(
                consent.copy(choice = PartnerConsent.Choice.DISAGREE),
            ) { models, _ ->
                syncConsents()
                // If the update returns null models, the list is cleared instead of being kept.
                _consents.value = models ?: emptyList()
            }
        } else if (isChecked) {
            ConsentsManager.updatePartnerConsent(
                consent.copy(choice = PartnerConsent.Choice.AGREE),
            ) { models, _ ->
                syncConsents()
                _consents.value = models ?: emptyList()
            }
        } else {
            // Only an unchecked, non-NNDEM partner reaches this branch. Nothing is stored, and the
            // event carries the unchanged consent.
            _events.value = Event.WithDrawConsentEvent(consent)
        }
    }

    private fun syncConsents() {
        ServerSyncUtility.syncConsents(
            ConsentsManager.context,
            null,
        )
    }

    fun getConsentSubtitle(consent: PartnerConsent): String? {
        // With no updatedAt there is no subtitle, even for an AGREE choice.
        val date = consent.updatedAt ?: return null
        return when (consent.choice) {
            PartnerConsent.Choice.AGREE ->
                app.getString(
                    R.string.consent_granted_placeholder,
                    LocalizedDateUtil.formatDateShortMonthLocalized(
                        date,
                    ),
                )
            // Both kinds of refusal share the denied text with the same localized date. Any other
            // choice gives null.
            PartnerConsent.Choice.DISAGREE,
            PartnerConsent.Choice.DISAGREE_DELETE,
            ->
                app.getString(
                    R.string.consent_denied_placeholder,
                    LocalizedDateUtil.formatDateShortMonthLocalized(
                        date,
                    ),
                )
            else -> null
        }
    }

    fun loadPartnerConsents() {
        // This is an exact, case-sensitive name match, so other spellings of that partner stay in
        // the list.
        val consents = AppPreferences.getPartnerConsents(app).filter {
            it.partner != "Hedia"
        }
        _consents.value = consents
    }

    fun openPartnerConsent(consent: PartnerConsent) {
        _events.value = Event.PartnerConsentActivityEvent(consent)
    }

    fun getMicrophoneStatusText(): String {
        val hasPermissions =
            PermissionsUtil.hasPermissions(app, arrayOf(Manifest.permission.RECORD_AUDIO))
        return if (hasPermissions) app.getString(R.string.on) else app.getString(R.string.off)
    }

    fun onMicrophoneClick(host: Activity) =
        PermissionsUtil.goToSettingsOrCheckPermissions(
            host,
            Manifest.permission.RECORD_AUDIO,
        )

    /**
     * The nearby devices row exists only from API 31, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT
     * are runtime permissions.
     */
    fun getNearbyDevicesVisible() = Build.VERSION.SDK_INT >= 31

    fun getNearbyDevicesStatusText(): String {
        val hasPermissions = PermissionsUtil.canAskForBluetoothEnable(app)

        return if (hasPermissions) app.getString(R.string.on) else app.getString(R.string.off)
    }

    fun onNearbyDevicesClick(host: Activity) =
        PermissionsUtil.goToSettingsOrCheckPermissions(
            host,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
        )

    fun getLocationStatusText(): String {
        val hasBackgroundPermissions = PermissionsUtil.hasBackgroundLocationPermission(app)
        val hasPermissions =
            PermissionsUtil.hasPermissions(
                app,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        // API 29 split background location from foreground location. For example, on API 30 with
        // foreground granted and background denied, the text is "while using". Below 29, a
        // foreground grant already means "always".
        return if (Build.VERSION.SDK_INT >= 29) {
            if (hasBackgroundPermissions && hasPermissions) {
                app.getString(R.string.always)
            } else if (hasPermissions) {
                app.getString(R.string.while_using)
            } else {
                app.getString(R.string.off)
            }
        } else {
            if (hasPermissions) {
                app.getString(R.string.always)
            } else {
                app.getString(R.string.off)
            }
        }
    }

    /**
     * Unlike the other rows, location always opens the app settings and never shows a permission
     * dialog.
     */
    fun onLocationClick(host: Activity) = PermissionsUtil.goToAppSettings(host)

    fun getCameraStatusText(): String {
        val hasPermissions =
            PermissionsUtil.hasPermissions(app, arrayOf(Manifest.permission.CAMERA))
        return if (hasPermissions) app.getString(R.string.on) else app.getString(R.string.off)
    }

    fun onCameraClick(host: Activity) = PermissionsUtil.goToSettingsOrCheckPermissions(
        host,
        Manifest.permission.CAMERA,
    )

    fun getAlarmsStatusText(): String {
        val alarmManager = ContextCompat.getSystemService(app, AlarmManager::class.java)
        // A null AlarmManager counts as not allowed.
        val allowed = alarmManager?.canScheduleExactAlarms() ?: false

        return if (allowed) app.getString(R.string.on) else app.getString(R.string.off)
    }

    fun onAlarmsPermissionsClick(host: Activity) {
        val intent = Intent()
            .apply {
                action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
            }
        host.startActivity(intent)
    }

    fun getBatteryOptimizationStatusText(): String {
        val isOn = BatteryUtility.isBatteryOptimizationOn(app)
        // The meaning is reversed here: optimization being on shows as "restricted", and off shows
        // as "unrestricted".
        return if (isOn) app.getString(R.string.restricted) else app.getString(R.string.unrestricted)
    }

    fun onBatteryOptimizationClick(host: Activity) = PermissionsUtil.goToBatteryOrAppSettings(host)

    fun openBrowser(host: Activity, url: String) {
        // The url is parsed as given and opened with whichever app handles ACTION_VIEW.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        host.startActivity(intent)
    }
}
