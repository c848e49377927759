/*
 * Drives an activation screen. activate() enrolls with the given code and date of birth only after
 * the terms dialog has reported acceptance; until then it asks for that dialog instead. Outcomes
 * reach observers as ActivationActivityAction values set on action.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garvelin.library.servertasks.user.GKEnrollUserTask
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.logbook.model.activity.ActivationActivityAction
import com.garvelin.logbook.ui.dialog.EnrollTermsAndConditionsDialog
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil

import java.util.Date

class ActivationActivityViewModel(
    val context: Context
) : ViewModel() {

    /**
     * Set to true only by acceptTermsListener and never reset, so acceptance lasts for the
     * lifetime of this view model.
     */
    private var acceptedTermsAndConditions: Boolean = false

    val action: MutableLiveData<ActivationActivityAction> =
        MutableLiveData()

    val acceptTermsListener = EnrollTermsAndConditionsDialog.AcceptTermsListener {
        acceptedTermsAndConditions = true
    }

    val enrollListener: ApiListener<String?> = object : ApiListener<String?>() {
        override fun onSuccess(response: String?) {
            action.value = ActivationActivityAction.Finish
        }

        override fun onError(throwable: Throwable?) {
            // Only the activation code/dob mismatch is told apart, by its error message.
            val message = throwable?.localizedMessage
            // Any other error, or a null throwable, leaves action unchanged.
            if (message?.contains("ApiForm with given activation code/dob pair not found") == true) {
                action.value = ActivationActivityAction.ShowDobActivationCodeNotMatchingDialog
            }
        }

        override fun onPreExecute() {
        }
    }

    fun activate(activationCode: String, dob: Date?, acceptAutoEnrolledOlder: Boolean) {
        // Before acceptance this only requests the terms dialog. Enrollment needs a second
        // activate() call afterwards, because nothing here retries it.
        if (!acceptedTermsAndConditions) {
            action.value = ActivationActivityAction.ShowEnrollTermsAndConditionsDialog
        } else {
            val retrofit = RetrofitUtil.createRetrofit(context)
            val task = GKEnrollUserTask(
                retrofit,
                context,
                activationCode,
                null,
                null,
                dob,
                acceptAutoEnrolledOlder
            )
            task.execute(enrollListener)
        }
    }

    /**
     * Checks only that both strings are non-empty, so a blank or malformed date string passes.
     */
    fun inputValid(activationCode: String, dob: String) : Boolean {
        return activationCode.isNotEmpty() && dob.isNotEmpty()
    }
}
