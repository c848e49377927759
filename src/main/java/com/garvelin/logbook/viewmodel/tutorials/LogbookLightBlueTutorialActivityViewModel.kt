/*
 * Supports the light-blue tutorial screen. It starts a partner consents request, reads stored
 * consents from AppPreferences, builds the Intent that opens the tutorial activity for a given
 * sync device type, and turns off the hypo check on start. Consents and the hypo flag live in
 * AppPreferences, accessed through the context given at construction.
 */
package com.garvelin.logbook.viewmodel.tutorials

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel
import androidx.lifecycle.MutableLiveData

import com.garvelin.data.models.PartnerConsent
import com.garvelin.library.servertasks.v3.PartnerConsentsApi
import com.garvelin.library.tutorial.SyncTutorialFactory
import com.garvelin.logbook.activity.tutorials.LogbookLightBlueTutorialActivity
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.Logging

import app.preferences.AppPreferences

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LogbookLightBlueTutorialActivityViewModel(private val context: Context) : ViewModel(),
    KoinComponent {

    private val partnerConsentApi: PartnerConsentsApi by inject()
    private val logger = Logging.getLoggerForThisClass()
    val loadingConsent = MutableLiveData<Boolean>()
    private var consents: List<PartnerConsent> = ArrayList()

    private fun getLoadConsents() {
        // Both callback arguments are ignored here.
        partnerConsentApi.getConsents { _, _ ->
        }
    }

    /**
     * Starts the request, then returns at once the consents that AppPreferences holds at that
     * moment.
     */
    fun getConsents(): List<PartnerConsent> {
        getLoadConsents()
        return AppPreferences.getPartnerConsents(context)
    }

    fun setConsents(consents: List<PartnerConsent>) {
        this.consents = consents
    }

    /**
     * Bundles the help tutorial that SyncTutorialFactory builds for this device type with the type
     * itself, under the tutorial and sync_device_type extras.
     */
    fun getIntent(syncDeviceType: SyncDeviceType): Intent {
        return Intent(context, LogbookLightBlueTutorialActivity::class.java).apply {
            putExtra(
                "tutorial",
                SyncTutorialFactory.getHelpTutorial(
                    context, syncDeviceType
                )
            )
            putExtra("sync_device_type", syncDeviceType)
        }
    }

    fun updateShouldCheckHypoOnStart() {
        AppPreferences.setShouldCheckHypoOnStart(context, false)
        // Reads the flag back after writing false, so the debug log shows the stored value.
        val spRes = AppPreferences.shouldCheckHypoOnStart(context).toString()
        logger.d(
            Logging.Tags.MIDS,
            "::bleDebug::hit LightBlueTutorialActivity.onReceive(), SP : $spRes"
        )
    }
}
