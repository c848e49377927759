/*
 * Drives one login and reports it to an activity-scoped observer through LiveData. login registers
 * the observer and calls the subclass's preLogin, which is expected to call performLogin.
 * performLogin delegates to an FtueManager created by FactoryRegistry for the LOGIN enrollment
 * type. Each result is posted to the main thread as a StateChange followed by Success or Error.
 */
package com.garvelin.logbook.ftue

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.ftue.LoginAction
import com.garvelin.networking.ApiListener
import flavor.FactoryRegistry

abstract class LoginManager(val activity: LogbookBaseActivity, val email: String, val password: String) {
    /**
     * Observed with the activity as lifecycle owner, so updates reach the observer only while the
     * activity is active.
     */
    private val actions: MutableLiveData<LoginAction> = MutableLiveData()
    private var inProgress: Boolean = false
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val ftueManager: FtueManager = FactoryRegistry.create(
        FtueManager::class.java,
        *arrayOf(activity, GKUser.EnrollmentType.LOGIN)
    )


    abstract val isC4C: Boolean

    protected abstract fun preLogin()

    private fun postProgressChange(inProgress: Boolean) {
        // The flag changes at once on the calling thread. Only the LiveData update waits for the
        // main thread.
        this.inProgress = inProgress
        // This can be called from any thread. Each value is set on the main thread in the order
        // it was posted.
        mainHandler.post { actions.value = LoginAction.StateChange(inProgress) }
    }

    fun login(observer: Observer<in LoginAction>) {
        actions.observe(activity, observer)
        preLogin()
    }

    protected fun performLogin() {
        // Repeat calls are ignored while a login is running.
        if (inProgress) {
            return
        }
        postProgressChange(true)
        ftueManager.login(email, password, object : ApiListener<Bundle?>() {
            override fun onPreExecute() {

            }

            override fun onSuccess(received: Bundle?) {
                postProgressChange(false)
                // The received bundle is passed on only when isC4C is true. If it is null, or
                // isC4C is false, an empty Bundle is sent.
                mainHandler.post { actions.value = LoginAction.Success(if (isC4C) received ?: Bundle() else Bundle()) }
            }

            override fun onError(e: Throwable?) {
                postProgressChange(false)
                // A null exception clears the progress state but posts no Error. The error code is
                // always 0.
                e?.let {
                    mainHandler.post { actions.value = LoginAction.Error(0, it.localizedMessage) }
                }
            }
        })
    }
}
