/*
 * Stores the user's consent choices in the local database and answers questions about the latest
 * one for each agreement type. `init` must run first, because `context` and `dbHelper` are
 * `lateinit` and every other member reads them. Each `consentTo` overload writes a timestamped
 * `GKConsent` row and then starts a consent sync with the server. Each query finds the newest row
 * for a type and applies a test to it. Partner consents skip the database and go straight to the
 * injected API.
 */
package com.garvelin.library.utilities

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.models.PartnerConsent
import com.garvelin.library.servertasks.v3.PartnerConsentsApi
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.util.DateUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Date

object ConsentsManager: KoinComponent {
    val partnerConsentApi: PartnerConsentsApi by inject()
    lateinit var context: Context
    lateinit var dbHelper: GarvelinDatabaseHelper

    private fun checkConsent(
        agreementType: GKConsent.AgreementType,
        predicate: (GKConsent) -> Boolean
    ): Boolean {
        // Sorting timestamps in descending order and taking the first row picks the most recent
        // choice for this type. ISO-8601 strings in one fixed format sort in time order as plain
        // text.
        val consent = dbHelper.consentDao
            .queryBuilder()
            .orderBy("timestamp", false)
            .where()
            .eq("agreementType", agreementType.json)
            .queryForFirst()

        // When no row exists for the type, the result is false, whatever the predicate would say.
        return consent?.let(predicate) ?: false
    }

    @JvmStatic
    fun consentTo(type: GKConsent.AgreementType, agree: Boolean) {
        // true maps to AGREE and false to DISAGREE, so PENDING can only be stored through the
        // other overloads.
        consentTo(type, if (agree) GKConsent.Choice.AGREE else GKConsent.Choice.DISAGREE)
    }

    @JvmStatic
    fun consentTo(type: GKConsent.AgreementType, choice: GKConsent.Choice) {
        dbHelper.createOrUpdate(GKConsent().apply {
            agreementType = type.json
            this.choice = choice
            // checkConsent sorts on this timestamp, so this record becomes the one that later
            // queries read.
            timestamp = DateUtil.formatDateAsISO8601GmtNoMsString(Date())
        })
        // The sync runs after every single write, so each call leads to its own server sync.
        ServerSyncUtility.syncConsents(context, null)
    }

    @JvmStatic
    fun hasConsentedTo(type: GKConsent.AgreementType): Boolean =
        checkConsent(type) { it.choice != null }

    @JvmStatic
    fun hasNotYetConsentedTo(type: GKConsent.AgreementType): Boolean =
        !hasConsentedTo(type)

    // return true if has agreed to consent type
    @JvmStatic
    fun hasAgreedTo(type: GKConsent.AgreementType): Boolean =
        checkConsent(type) { it.choice == GKConsent.Choice.AGREE }

    // return true if has disagreed to consent type
    @JvmStatic
    fun hasDisagreedTo(type: GKConsent.AgreementType): Boolean =
        checkConsent(type) { it.choice == GKConsent.Choice.DISAGREE }

    /**
     * The result is false when no row exists, so a type that was never asked is not treated as
     * pending.
     */
    @JvmStatic
    fun hasDisagreedOrPending(type: GKConsent.AgreementType): Boolean =
        checkConsent(type) { it.choice in listOf(GKConsent.Choice.DISAGREE, GKConsent.Choice.PENDING) }

    // return true if any consent of this type has been recorded
    fun has(type: GKConsent.AgreementType): Boolean =
        checkConsent(type) { true }

    /**
     * Must be called before any other member, or reading the lateinit fields throws
     * UninitializedPropertyAccessException.
     */
    fun init(context: Context) {
        this.context = context
        dbHelper = DatabaseHelper.getHelper(context)
    }

    // with deleteData set, the consent is sent with the DISAGREE_DELETE choice
    fun updatePartnerConsent(
        partnerConsent: PartnerConsent,
        deleteData: Boolean = false,
        callback: (List<PartnerConsent>?, Throwable?) -> Unit = { _, _ -> }
    ) {
        if (deleteData) {
            partnerConsentApi.updateConsent(
                partnerConsent.copy(choice = PartnerConsent.Choice.DISAGREE_DELETE), callback
            )
        } else {
            partnerConsentApi.updateConsent(partnerConsent, callback)
        }
    }

    @JvmStatic
    fun consentTo(consentPairList: List<Pair<GKConsent.AgreementType, GKConsent.Choice>>) {
        // Every pair is stored before the single sync call below, so one server sync covers the
        // whole list.
        consentPairList.forEach {
            dbHelper.createOrUpdate(GKConsent().apply {
                agreementType = it.first.json
                choice = it.second
                timestamp = DateUtil.formatDateAsISO8601GmtNoMsString(Date())
            })
        }
        ServerSyncUtility.syncConsents(context, null)
    }
}
