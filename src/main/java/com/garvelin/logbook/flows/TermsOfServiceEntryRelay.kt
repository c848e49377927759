/*
 * Chooses where a flow starts: the root-risk consent node when a warning is due, otherwise the
 * destination passed in.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.os.Bundle
import com.garvelin.logbook.viewmodel.ftue.RootRiskConsentActivityViewModel
import flow.EntryNodeProvider
import flow.Flow

class TermsOfServiceEntryRelay(
    private val mDestination: String
) : EntryNodeProvider {

    override fun getEntryNode(
        context: Context, flow: Flow, screenInput: Bundle?
    ): String {
        // The flow and screen input are ignored, so only the context decides whether the warning
        // wins.
        if (RootRiskConsentActivityViewModel.shouldShowRootWarning(context)) {
            return "rootRiskConsent"
        }

        return mDestination
    }

}
