/*
 * Holds the login form state. updateFields stores the entered email and password and republishes
 * whether both pass validation, and login hands the stored values to a LoginManager created
 * through FactoryRegistry. It also builds the forgot-password intent, gives the sign-up label
 * visibility per variant, and computes isInboundNovoUser from stored provider sites and consents.
 * If updateFields has not run before login, the empty initial strings are sent.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.garvelin.logbook.activity.ftue.LoginAction
import androidx.lifecycle.ViewModel
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.ftue.ForgotPasswordActivity
import com.garvelin.logbook.ftue.LoginManager
import com.garvelin.logbook.utility.ValidationUtil
import com.garvelin.util.GKConfig
import flavor.FactoryRegistry
import app.preferences.AppPreferences

open class LoginActivityViewModel(protected val context: Context) : ViewModel() {

    private var email: String = ""
    private var password: String = ""

    /**
     * Starts false, so the form reads as invalid until updateFields runs at least once.
     */
    val validFields = MutableLiveData(false)

    /**
     * Uses the email and password last given to updateFields. It does not check validFields
     * itself.
     */
    fun login(activity: LogbookBaseActivity, observer: Observer<LoginAction>) {
        FactoryRegistry.create(
            LoginManager::class.java,
            activity,
            email,
            password
        )
            .login(observer)
    }

    fun updateFields(userEmail: String, userPassword: String) {
        this.email = userEmail
        this.password = userPassword
        // True only when both fields are non-empty and pass ValidationUtil. For example, an email
        // that fails isEmailValid gives false even with a valid password.
        validFields.value = userEmail.isNotEmpty() && password.isNotEmpty() &&
                ValidationUtil.isEmailValid(this.email) && ValidationUtil.isPasswordValid(
            this.password
        )
    }

    /**
     * Open so subclasses can return the Cro or Garvelin variant below.
     */
    open fun getSignUpLabelVisibility(): Int = View.VISIBLE

    /**
     * Subclasses return one of these from their getSignUpLabelVisibility override: GONE hides the
     * label for Cro and VISIBLE shows it for Garvelin.
     */
    protected fun getSignUpLabelVisibilityCro() = View.GONE
    protected fun getSignUpLabelVisibilityGarvelin() = View.VISIBLE

    fun getForgotPasswordIntent(email: String): Intent {
        val intent = Intent(context, ForgotPasswordActivity::class.java)
        // ForgotPasswordActivity receives the typed email under the "email" extra key.
        intent.putExtra("email", email)
        return intent
    }

    fun isInboundNovoUser(): Boolean {
        // The !! throws if no provider group sites are stored, so call this only after they have
        // been saved.
        val sites = AppPreferences.getProviderGroupSites(context)!!
        val hasC4cUsa = sites.any { it.authCode == "c4c-usa" }
        val agreedToBoth = ConsentsManager.hasAgreedTo(GKConsent.AgreementType.PRIVACY) &&
                ConsentsManager.hasAgreedTo(GKConsent.AgreementType.TERMS_OF_USE)
        // True only in the Garvelin config, with a c4c-usa site, while privacy or terms of use is
        // still not agreed.
        return GKConfig.isGarvelin(context) && hasC4cUsa && !agreedToBoth
    }

}
