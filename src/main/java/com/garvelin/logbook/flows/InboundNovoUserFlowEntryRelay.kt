/*
 * Chooses the node where an inbound flow begins by checking stored consents in a fixed order
 * (privacy, then C4C migration, then Novo marketing) and falls back to the destination given at
 * construction once all three exist.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.consents.GKConsent
import flow.EntryNodeProvider
import flow.Flow

class InboundNovoUserFlowEntryRelay(private val destination: String) : EntryNodeProvider {

    override fun getEntryNode(context: Context, flow: Flow, bundle: Bundle?): String {
        // Starts at the first consent screen the user has not agreed to yet
        val consents = DatabaseHelper.getHelper(context).consentDao.queryForAll()
        // Each flag is true if any stored consent row has that agreement type, whatever its other
        // fields; with no rows at all, the privacy screen is chosen.
        val hasPrivacyConsent = consents.any { it.agreementType == GKConsent.AgreementType.PRIVACY.json }
        val hasC4cMigrationConsent = consents.any { it.agreementType == GKConsent.AgreementType.C4C_MIGRATION.json }
        val hasNovoMarketingConsent = consents.any { it.agreementType == GKConsent.AgreementType.NOVO_MARKETING.json }

        return when {
            !hasPrivacyConsent -> "welcomeInboundNovoActivity"
            !hasC4cMigrationConsent -> "novoDataShareActivity"
            !hasNovoMarketingConsent -> "novoMarketingActivity"
            else -> destination
        }
    }
}
