/*
 * Decides whether to warn about a rooted device and remembers the user's acceptance of that risk.
 * shouldShowRootWarning is true only on a rooted device, until saveUserConsent stores the
 * acceptance flag.
 */
package com.garvelin.logbook.viewmodel.ftue

import android.content.Context
import androidx.lifecycle.ViewModel
import com.garvelin.logbook.R
import app.preferences.AppPreferences
import com.scottyab.rootbeer.RootBeer

open class RootRiskConsentActivityViewModel(val context: Context) : ViewModel() {
    companion object {
        fun shouldShowRootWarning(context: Context): Boolean {
            return RootBeer(context).isRooted() && !AppPreferences.isUserAcceptedRootRisk(context)
        }
    }
    fun saveUserConsent() {
        AppPreferences.setUserAcceptedRootRisk(context, true)
    }

    open fun getLogoImageRes(): Int {
        return 0
    }

    fun getLogoImageResGarvelin(): Int {
        return R.drawable.logo
    }
}
