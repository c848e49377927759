/*
 * ViewModel for a personal-profile screen that reads and writes the stored GKUser through
 * AppPreferences and exposes LiveData for sync progress, sync errors, logout state, delete-button
 * visibility and one-shot screen actions. Profile getters re-read the stored user on every access,
 * and each update method edits that copy and writes it back. serverSyncAndLogout starts an upload;
 * when it completes it calls logoutTask, whose callbacks toggle isLoggingOut and then hand off to
 * LogoutUtil. The upload callbacks write with postValue, while the logout callbacks and the
 * UI-facing setters use setValue.
 */
package com.garvelin.logbook.viewmodel

import android.app.Application
import android.view.View

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.Country
import com.garvelin.i18n.LocaleUtility
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.servertasks.user.GKLogoutTask
import com.garvelin.logbook.R
import com.garvelin.logbook.model.fragment.PersonalFragmentAction
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.logbook.utility.LogoutUtil
import com.garvelin.mids.core.MidsManager
import com.garvelin.networking.ApiListener
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.util.GKConfig
import com.garvelin.util.Logging

import java.util.Date
import java.util.Locale

import app.preferences.AppPreferences

class PersonalFragmentViewModel(private val app: Application) : AndroidViewModel(app) {

    private val _syncInProgress = MutableLiveData(false)
    val syncInProgress: LiveData<Boolean> get() = _syncInProgress

    private val _syncProgress = MutableLiveData(0)
    val syncProgress: LiveData<Int> get() = _syncProgress

    private val _syncError = MutableLiveData(false)
    val syncError: LiveData<Boolean> get() = _syncError

    private val _isLoggingOut = MutableLiveData(false)
    val isLoggingOut: LiveData<Boolean> get() = _isLoggingOut

    private val logger = Logging.getLoggerForThisClass()

    private val _deleteButtonLayoutVisibility = MutableLiveData(View.GONE)
    val deleteButtonLayoutVisibility: LiveData<Int> get() = _deleteButtonLayoutVisibility

    private val _action = MutableLiveData<PersonalFragmentAction>()
    val action: LiveData<*> get() = _action

    private fun logout() {
        LogoutUtil.logOut(app)
    }

    /**
     * Visible unless the localized country text equals the "not specified" string, so it is
     * compared by display text rather than by country value.
     */
    val countryOfResidenceVisibility: Int
        get() = if (localizedCountry != app.getString(R.string.not_specified)) {
            View.VISIBLE
        } else {
            View.GONE
        }

    var gkUser: GKUser?
        get() = AppPreferences.getGKUser(app)
        set(value) = AppPreferences.setGKUser(app, value)

    /**
     * Returns Country in current locale
     */
    val localizedCountry: String
        get() {
            // Each read goes back to AppPreferences through gkUser, so it always reflects the last
            // stored user.
            return app.getString(LocaleUtility.getLocalizedCountryResId(gkUser?.countryOfResidence))
        }

    /**
     * Returns String resource value for diabetes type selected, converted to current locale
     */
    fun getLocalizedStringForUserDiabetesType(): Int {
        // The enum's own name is parsed back through getDiabetesTypeFromString, and a null user or
        // a type that matches no branch falls to not_specified.
        return when (gkUser?.getDiabetesTypeFromString(gkUser?.diabetesType?.name)) {
            GKUser.DiabetesType.TYPE_1 -> R.string.type_1
            GKUser.DiabetesType.TYPE_2 -> R.string.type_2
            GKUser.DiabetesType.GESTATIONAL -> R.string.gestational
            GKUser.DiabetesType.PRE_DIABETES -> R.string.pre_diabetes
            GKUser.DiabetesType.LADA -> R.string.lada
            GKUser.DiabetesType.OTHER -> R.string.other
            GKUser.DiabetesType.NONE -> R.string.none
            else -> R.string.not_specified
        }
    }

    /**
     * Returns String resource value for selected gender
     */
    fun getLocalizedStringForUserGender(): Int = when (gkUser?.gender?.name) {
        "MALE" -> R.string.male
        "FEMALE" -> R.string.female
        else -> R.string.not_specified
    }

    /**
     * Returns a nicely formatted DOB String
     */
    fun getStringForUserDOB(): String = gkUser?.dateOfBirthGMT?.let(LocalizedDateUtil::formatEventDate) ?: "Not Specified"

    /**
     * With no stored user the screen cannot show a profile, so a logout starts; otherwise the
     * delete button is re-evaluated, since plan or country state may have changed.
     */
    fun handleResume() {
        if (gkUser == null) {
            this.logoutTask()
        } else {
            _deleteButtonLayoutVisibility.value = if (showDeleteAccount()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returns whether the current user is a minor
     */
    fun isMinor() = IcpaUtility.isMinor(app, gkUser?.dateOfBirthGMT)

    /**
     * Checks a candidate date without storing it, which onDobSet needs to compare the old and new
     * dates.
     */
    fun isMinor(dateOfBirth: Date) = IcpaUtility.isMinor(app, dateOfBirth)

    fun logoutTask() {
        // Both success and error end in logout(), so a failed server logout still signs the user
        // out locally. These callbacks use setValue, which LiveData only permits on the main
        // thread.
        GKLogoutTask(app, object : ApiListener<String?>() {

            override fun onError(e: Throwable?) {
                updateIsLoggingOut(false)
                logger.e(e?.message)
                logout()
            }

            override fun onPreExecute() {
                updateIsLoggingOut(true)
            }

            override fun onSuccess(result: String?) {
                updateIsLoggingOut(false)
                logout()
            }

        }).execute()
    }

    // Going from adult to minor asks for confirmation first; otherwise the new date is stored
    fun onDobSet(dateGMT: Date) {
        // Example: a stored adult picking a date that makes them a minor gets the warning and
        // nothing is stored; minor to adult, or adult to adult, is stored and the views update.
        if (!isMinor() && isMinor(dateGMT)) {
            onNewAction(PersonalFragmentAction.ShowDobAdultToMinorWarning)
        } else {
            updateDOB(dateGMT)
            onNewAction(PersonalFragmentAction.UpdateDobViews(dateGMT))
        }
    }

    fun onNewAction(newAction: PersonalFragmentAction) {
        this._action.value = newAction
    }

    fun serverSyncAndLogout() {
        // Cleared first so the isLoggingOut guards in the upload callbacks do not skip a fresh run
        // left over from an earlier logout.
        updateIsLoggingOut(false)

        updateSyncInProgress(true)
        updateSyncError(false)
        // Cancels any earlier session before starting a new upload.
        ServerSyncSession.cancelLastActiveSession()

        ServerSyncUtility.upload(app, object : ServerSyncSession.ServerSyncProgressListener {

            override fun onComplete() {
                // Nothing to do once a logout is already under way
                if (isLoggingOut.value == true) return

                // postValue delivers the change on the main thread, whatever thread the listener
                // calls back on.
                updateSyncInProgress(false, post = true)

                logoutTask()
            }

            override fun onUpdate(progress: Int, total: Int) {
                // Only the completed count is stored; total is not used.
                updateSyncProgress(progress, post = true)
            }

            override fun onError(error: Throwable) {
                // See the note in onComplete
                if (isLoggingOut.value == true) return

                updateSyncError(true, post = true)
                updateSyncInProgress(false, post = true)
                // On error the flow stops here with the error shown and no logout, so the user can
                // retry.
                ServerSyncSession.cancelLastActiveSession()
            }

            override fun onStart(objectClass: Class<*>) {}

        })
    }

    fun shouldShowGuardianEmail(): Boolean {
        // True only for a stored minor who also has a non-empty guardian email.
        return if (AppPreferences.isMinor(app)) {
            AppPreferences.getGuardianEmail(app).isNotEmpty()
        } else {
            false
        }
    }

    fun showDeleteAccount(): Boolean {
        // All three must hold: not a CRO build, a GDPR country of residence, and no active plan in
        // MidsManager.
        return !GKConfig.isCro(app) && Country.isGdprCountry(gkUser?.countryOfResidence) && !MidsManager.sharedInstance().state.hasActivePlan()
    }

    fun updateDOB(dateGMT: Date) {
        // Edits the fetched user and stores it again; with no stored user the chain yields null
        // and null is written.
        gkUser = gkUser?.apply {
            this.dateOfBirthGMT = dateGMT
        }
    }

    fun updateDiabetesType(diabetesType: GKUser.DiabetesType) {
        gkUser = gkUser?.apply {
            // The name is passed through fromSimilarString, so the stored value is whatever that
            // lookup returns, not the argument itself.
            this.diabetesType = GKUser.DiabetesType.fromSimilarString(diabetesType.name)
        }
    }

    fun updateGender(gender: GKUser.Gender) {
        gkUser = gkUser?.apply {
            // Gender is rebuilt from its lowercased name, using the default locale, through the
            // sync-value lookup.
            this.gender = GKUser.Gender.fromSyncValue(gender.name.lowercase(Locale.getDefault()))
        }
    }

    /**
     * post selects postValue for off-main-thread callers; the default uses setValue, which updates
     * immediately but must run on the main thread. The three setters below follow the same rule.
     */
    fun updateIsLoggingOut(isLoggingOut: Boolean, post: Boolean = false) {
        if (post) {
            _isLoggingOut.postValue(isLoggingOut)
        } else {
            _isLoggingOut.value = isLoggingOut
        }
    }

    fun updateSyncError(isError: Boolean, post: Boolean = false) {
        if (post) {
            _syncError.postValue(isError)
        } else {
            _syncError.value = isError
        }
    }

    fun updateSyncInProgress(inProgress: Boolean, post: Boolean = false) {
        if (post) {
            _syncInProgress.postValue(inProgress)
        } else {
            _syncInProgress.value = inProgress
        }
    }

    fun updateSyncProgress(progress: Int, post: Boolean = false) {
        if (post) {
            _syncProgress.postValue(progress)
        } else {
            _syncProgress.value = progress
        }
    }
}
