/*
 * Builds the Hedia connection flow. It runs the partner consent screen, then the sync warning
 * screen only when a reading warning applies, then the transition screen for the Hedia cloud type,
 * then the error screen, after which the flow terminates. Each step marks a screen under a string
 * name. The lambda after each step returns the mark name of the next step, so these names must
 * match the marks exactly.
 */
package com.garvelin.logbook.flows

import android.content.Context

import com.garvelin.library.utilities.CloudConnectionUtil
import com.garvelin.logbook.activity.PartnerConsentActivity
import com.garvelin.logbook.activity.hedia.HediaErrorActivity
import com.garvelin.logbook.activity.hedia.HediaSyncBgActivity
import com.garvelin.logbook.activity.hedia.HediaTransitionActivity
import com.garvelin.logbook.model.ConsentActivityType
import com.garvelin.syncdevicetypes.SyncDeviceType

import app.preferences.AppPreferences

import flow.Flow
import flow.flow

/**
 * Serves as both the flow origin and the mark of the sync warning step, so the consent step's
 * branch can route to that step by name.
 */
private const val ORIGIN = "hediaSyncBgActivity"

fun Context.hediaConnectionFlow(context: Context, isFromBolusCalcButton: Boolean = false): Flow {

    return flow {

        // The entry relay is told whether the flow was started from the bolus calculator button.
        setOrigin(ORIGIN, HediaConnectionFlowEntryRelay(isFromBolusCalcButton))

        followedBy(
            marks(
                "partnerConsentActivity",
                post(PartnerConsentActivity::class.java) {
                    // If no stored consent has the partner "Hedia", the let block is skipped and
                    // the consent screen gets none of these three extras.
                    AppPreferences.getPartnerConsents(context)
                        .find { it.partner == "Hedia" }
                        ?.let { consent ->
                            putSerializable("partnerConsent", consent)

                            putSerializable(
                                "consentDialogType",
                                ConsentActivityType.ASK_FOR_CONSENT
                            )

                            putBoolean(
                                "isHediaFlow",
                                true
                            )
                        }
                }
            )
        ) { _, _ ->
            // The sync warning screen is only shown when a reading warning applies
            if (CloudConnectionUtil.shouldShowHediaReadingWarning(context)) {
                // Returning ORIGIN leads to the sync warning step because that step is marked with
                // the same name; otherwise the warning step is skipped.
                ORIGIN
            } else {
                "hediaTransitionActivity"
            }
        }

        followedBy(
            marks(
                ORIGIN,
                post(HediaSyncBgActivity::class.java) {
                    ignoreCondition()
                }
            )
        ) { _, _ ->  "hediaTransitionActivity" }

        followedBy(
            marks(
                "hediaTransitionActivity",
                post(HediaTransitionActivity::class.java) {
                    putString(
                        "cloudType",
                        SyncDeviceType.HEDIA_CLOUD.uniqueName
                    )
                }
            )
        ) { _, _ ->  "hediaErrorActivity" }

        followedBy(
            marks(
                "hediaErrorActivity",
                post(HediaErrorActivity::class.java) {
                    ignoreCondition()
                }
            )
        ) { f, _ ->
            f.terminate()
        }
    }
}
