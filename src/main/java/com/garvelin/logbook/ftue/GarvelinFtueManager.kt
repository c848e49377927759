/*
 * Handles sign-up. It builds an enrollment model from the sign-up fields the base class holds and
 * sends it with GKEnrollmentTask. It then stores the returned enrollment type. For UNIQUE or
 * SHARED enrollments it also fetches an address and saves it, with the name and phone, as generic
 * enrollment data. After that it logs in with the same email and password. A progress dialog opens
 * when enrollment starts, and this code dismisses it only on the error paths; on success it stays
 * up while login runs.
 */
package com.garvelin.logbook.ftue

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKAddress
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.GKUser.EnrollmentType
import com.garvelin.data.models.GenericEnrollmentData
import com.garvelin.library.models.BaseUserModel
import com.garvelin.library.models.EnrollUserModel
import com.garvelin.library.servertasks.GKEnrollmentTask
import com.garvelin.library.servertasks.GKGetAddressesTask
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.networking.ApiListener

class GarvelinFtueManager(mActivity: LogbookBaseActivity, mEnrollmentType: GKUser.EnrollmentType) :
    FtueManager(mActivity, mEnrollmentType) {

    override fun performSignUp(
        apiListener: ApiListener<Bundle?>,
        dialogListener: DialogInterface.OnClickListener
    ) {

        // The inherited sign-up fields are read at this moment, so they need their final values
        // before performSignUp is called.
        val enrollUser: EnrollUserModel = BaseUserModel.Builder()
            .firstName(firstName)
            .lastName(lastName)
            .email(email)
            .password(password)
            .dateOfBirth(dateOfBirth)
            .countryOfResidence(countryOfResidence)
            .providerCode(providerCode)
            .mobilePhone(phone)
            .receiveSms(sms)
            .guardianEmail(guardianEmail)
            .guardianFirstName(guardianFirstName)
            .guardianLastName(guardianLastName)
            .consents(consents)
            .buildEnrollUserModel()

        GKEnrollmentTask(activity,
            enrollUser).execute(object : ApiListener<EnrollmentType>() {
            override fun onPreExecute() {
                // Set before the request goes out, and not reset here if enrollment fails.
                firstTimeSignup = true
                signupProgressDialog = ProgressDialog(activity,
                    R.style.AppCompatAlertDialogStyle).apply {
                    isIndeterminate = true
                    // With both cancel paths off, back presses and outside touches cannot close
                    // the dialog, so only an explicit dismiss() closes it.
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    setMessage(activity.getString(R.string.creating_your_account_progress))
                    show()
                }
            }

            override fun onSuccess(enrollmentType: EnrollmentType) {
                // The type is kept in two places: saved in preferences and also held on this
                // manager for later steps.
                AppPreferences.setEnrollmentType(activity, enrollmentType)
                this@GarvelinFtueManager.enrollmentType = enrollmentType

                // Only these two types need an address. Any other type goes straight to login.
                if (enrollmentType == EnrollmentType.UNIQUE || enrollmentType == EnrollmentType.SHARED) {
                    GKGetAddressesTask(activity).execute(object : ApiListener<GKAddress>() {
                        override fun onPreExecute() {

                        }

                        override fun onSuccess(gkAddress: GKAddress) {
                            // Combines the server-side address with the phone and names entered
                            // during sign-up.
                            val genericEnrollmentdata = GenericEnrollmentData().apply {
                                patientData = GenericEnrollmentData.PatientData().apply {
                                    address = gkAddress
                                    mobilePhone = this@GarvelinFtueManager.phone
                                    firstName = this@GarvelinFtueManager.firstName
                                    lastName = this@GarvelinFtueManager.lastName
                                }
                            }
                            AppPreferences.setGenericEnrollmentData(activity,
                                genericEnrollmentdata)
                            // The caller's apiListener is handed to login, so the caller hears the
                            // login outcome, not the enrollment outcome.
                            login(email, password, apiListener)
                        }

                        override fun onError(e: Throwable?) {
                            // The account already exists at this point. The original error is
                            // dropped and a generic server-error message is reported instead.
                            apiListener.onError(Exception(activity.getString(R.string.error_making_server_request)))
                            signupProgressDialog?.dismiss()
                        }
                    })
                } else {
                    login(email, password, apiListener)
                }
            }

            override fun onError(e: Throwable?) {
                // Maps the server's error key to a localized message. For example,
                // "invalid_password" gives the invalid-email-or-password text. A null exception or
                // an unknown key gives the generic server error.
                when (e?.localizedMessage) {
                    "email_taken" -> apiListener.onError(Exception(activity.getString(
                        R.string.signup_error_existing_account)))
                    "invalid_email_or_password", "invalid_password" -> apiListener.onError(
                        Exception(activity.getString(R.string.invalid_email_or_password)))
                    "invalid_code" -> apiListener.onError(
                        Exception(activity.getString(R.string.invalid_code)))
                    else -> apiListener.onError(Exception(activity.getString(
                        R.string.error_making_server_request)))
                }
                // Dismissal happens after the error is reported, and the safe call skips it when
                // no dialog exists.
                signupProgressDialog?.dismiss()
            }
        })
    }

}
