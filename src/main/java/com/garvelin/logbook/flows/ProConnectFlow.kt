/*
 * Declares a looping ProConnect navigation graph: the entry screen leads to the code screen, whose
 * code bundle is forwarded to the explanation screen. That screen's outcome picks success or a
 * retry of the code screen, and success returns to the entry screen.
 */
package com.garvelin.logbook.flows

import android.content.Context
import android.content.Intent
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.activity.proconnect.ProConnectActivity
import com.garvelin.logbook.activity.proconnect.ProConnectCodeActivity
import com.garvelin.logbook.activity.proconnect.ProConnectExplanationActivity
import com.garvelin.logbook.activity.proconnect.ProConnectSuccessActivity
import flow.Flow
import flow.flow

/**
 * Builds the ProConnect flow; a non-null [skin] is passed on to every screen.
 */
fun Context.proConnectFlow(skin: Skin? = null): Flow {
    return flow(this) {
        setOrigin("proconnectActivity")
        "proconnectActivity".marks(post(ProConnectActivity::class.java) {
            ignoreCondition()

            // CLEAR_TOP with SINGLE_TOP reuses an entry screen already on the back stack when
            // success loops back here, rather than stacking a copy.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            // Each screen puts the skin under the same "skin" key only when one was given.
            skin?.let { putSerializable("skin", it) }
        }).followedBy("proconnectCodeActivity")

        "proconnectCodeActivity".marks(post(ProConnectCodeActivity::class.java) {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            skin?.let { putSerializable("skin", it) }
        }).followedBy { f, a ->
            f.putExtras(a.codeBundle)
            "proconnectExplanationActivity"
        }

        "proconnectExplanationActivity".marks(post(ProConnectExplanationActivity::class.java) {
            skin?.let { putSerializable("skin", it) }
        }).followedBy { f, a ->
            f.putExtras(a.bundle)
            // A failed outcome sends the user back to the code screen to retry, still carrying the
            // explanation screen's extras.
            if (a.isSuccess) {
                "proconnectSucessActivity"
            } else {
                "proconnectCodeActivity"
            }
        }

        "proconnectSucessActivity".marks(post(ProConnectSuccessActivity::class.java) {
            skin?.let { putSerializable("skin", it) }
        }).followedBy { _, _ -> "proconnectActivity" }
    }
}
