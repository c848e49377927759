/*
 * Holds the signup form fields and the Intent that launched the screen, and turns them into the
 * Bundle passed to FtueManager.signUp. updateIntent must run before any method that reads intent,
 * because the lateinit field throws if it is read while unset. signup either hands control
 * straight back through proceed when consents are still needed, or builds the bundle and calls the
 * server. A failed request stores its message in error before populateError runs, so the view can
 * read it there. The open getters return neutral defaults, which subclasses can replace with the
 * protected variants.
 */
package com.garvelin.logbook.viewmodel

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import com.garvelin.data.models.SignupConsents
import com.garvelin.logbook.R
import com.garvelin.logbook.ftue.FtueManager
import com.garvelin.logbook.ftue.FtueUtility
import com.garvelin.networking.ApiListener
import org.koin.core.component.KoinComponent

open class SignupActivityViewModel: ViewModel(), KoinComponent{

    private var email: String = ""
    private var password: String = ""
    var proconnect: String = ""

    private lateinit var intent: Intent


    internal var proconnectEventTriggered = false


    var error: String? = null

    fun updateFields(userEmail: String, userPassword: String,  userProconnectCode: String){
        this.email = userEmail
        this.password = userPassword
        this.proconnect = userProconnectCode
    }


    /**
     * The shareError extra is removed after it is read, so the same message is not shown again if
     * this intent is processed a second time; a null or empty value leaves any earlier error in
     * place.
     */
    fun updateIntent(intent: Intent){
        this.intent = intent
        val intentError = intent.getStringExtra("shareError")
        intent.removeExtra("shareError")
        if (!intentError.isNullOrEmpty()) {
            this.error = intentError
        }
    }

    /**
     * 0 stands for no resource until a subclass overrides it.
     */
    open fun getButtonTextResId() = 0

    protected fun getButtonTextResIdGarvelin() = R.string.continue_text

    open fun getLogoResId() = 0

    protected fun getLogoResIdGarvelin() = R.drawable.logo

    /**
     * A launch with no extras is checked against an empty Bundle.
     */
    fun needsGdrpConsents() = FtueUtility.needsGdprConsents(intent.extras ?: Bundle())

    /**
     * A minor signup is detected only by whether a guardianEmail extra is present.
     */
    fun isGarvelinMinorSignup() = intent.getStringExtra("guardianEmail") != null

    fun getSignupBundle(): Bundle {
        return (intent.extras ?: Bundle()).apply {
            putString("email", email)
            putString("password", password)
            putString("code", proconnect)
            putString("shareError", error)
        }
    }

    fun getCountryOfResidence() = intent.getStringExtra("countryOfResidence")

    open fun getProConnectVisibility() = View.VISIBLE

    protected fun getProConnectVisibilityGarvelin() = View.VISIBLE

    fun signup(
        ftueManager: FtueManager,
        dialogClickListener: DialogInterface.OnClickListener,
        proceed: () -> Unit,
        populateError: () -> Unit) {

        // An adult who still needs GDPR consents goes on through proceed with no signup request,
        // while a minor skips this check.
        if (!isGarvelinMinorSignup() && needsGdrpConsents()) {
            proceed.invoke()
            return
        }

        val bundle = getSignupBundle()

        if(isGarvelinMinorSignup()) {
            // A minor signup sends a single MINOR_NO_CONSENTS entry as its consent list.
            val consents = arrayListOf(SignupConsents.MINOR_NO_CONSENTS.value)
            bundle.putStringArrayList("consents", consents)
        }

        ftueManager.signUp(bundle, object : ApiListener<Bundle?>() {
            override fun onSuccess(bundle: Bundle?) {
                proceed.invoke()
            }

            // An error without a localized message leaves error unchanged, and the view is not
            // updated.
            override fun onError(t: Throwable?) {
                t?.localizedMessage?.let {
                    error = it
                    populateError.invoke()
                }
            }

            override fun onPreExecute() {}

        }, dialogClickListener)
    }
}
