/*
 * Chooses the Hedia connection flow's entry node each time the flow is entered. Without Hedia
 * consent, entry is the partner consent screen. With consent, it is the sync warning screen if
 * CloudConnectionUtil requests the warning, otherwise the transition screen. A bolus-calculator
 * analytics event is logged first only for that launch source.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.utilities.CloudConnectionUtil
import com.garvelin.library.utilities.ConsentsManager
import flow.EntryNodeProvider
import flow.Flow

class HediaConnectionFlowEntryRelay(val isFromBolusCalcButton: Boolean) : EntryNodeProvider {

    override fun getEntryNode(context: Context, flow: Flow, bundle: Bundle?): String {
        if (isFromBolusCalcButton) {
            EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.HEDIA_BOLUS_CALCULATOR)
        }
        return if (ConsentsManager.hasAgreedTo(GKConsent.AgreementType.HEDIA)) {
            if (CloudConnectionUtil.shouldShowHediaReadingWarning(context)) {
                "hediaSyncBgActivity"
            } else {
                "hediaTransitionActivity"
            }
        } else {
            "partnerConsentActivity"
        }
    }

}
