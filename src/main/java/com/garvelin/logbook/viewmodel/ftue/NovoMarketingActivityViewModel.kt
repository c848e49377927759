/*
 * Backs a consent screen. It builds a view intent for a tapped link and records the user's choice
 * for the NOVO_MARKETING agreement through ConsentsManager.
 */
package com.garvelin.logbook.viewmodel.ftue

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.library.utilities.ConsentsManager

class NovoMarketingActivityViewModel(val context: Context) :
    ViewModel() {

    fun getIntent(link: String) : Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(link))
    }

    fun saveConsentAndServerSync(choice: GKConsent.Choice) {
        ConsentsManager.consentTo(GKConsent.AgreementType.NOVO_MARKETING, choice);
    }
}
