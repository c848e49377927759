/*
 * Backs a communications settings screen: two LiveData flags show the stored SMS choice and the
 * notification permission, and the change methods pass the user's toggles on to ConsentsManager,
 * AppPreferences or PermissionsUtil. Both flags start false and are filled only by loadData. No
 * change method updates them, so loadData has to run again before they show a change.
 */
package com.garvelin.logbook.viewmodel.redesign

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Build

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garvelin.data.gkmodels.consents.GKConsent.AgreementType
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.PermissionsUtil

import app.preferences.AppPreferences

class CommunicationsActivityViewModel(private val app: Application) : AndroidViewModel(app) {
    private val _notificationsPermission: MutableLiveData<Boolean> = MutableLiveData(false)
    val notificationsPermission: LiveData<Boolean> = _notificationsPermission

    private val _smsConsent: MutableLiveData<Boolean> = MutableLiveData(false)
    val smsConsent: LiveData<Boolean> = _smsConsent

    fun loadData() {
        val user = AppPreferences.getGKUser(app)
        _smsConsent.value = user.receiveSms

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older devices the
        // flag keeps its previous value, which is false unless set earlier.
        if (Build.VERSION.SDK_INT >= 33)
            _notificationsPermission.value =
                PermissionsUtil.hasPermissions(
                    app,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                )
    }

    fun hasMarketingConsent(): Boolean =
        ConsentsManager.hasAgreedTo(AgreementType.EMAIL)

    fun changeMarketingConsent(isChecked: Boolean) {
        ConsentsManager.consentTo(AgreementType.EMAIL, isChecked)
    }

    fun changeSmsConsent(isChecked: Boolean) {
        // Reads, edits and writes back the whole stored user so that its other fields are kept.
        val user = AppPreferences.getGKUser(app)
        user.receiveSms = isChecked
        AppPreferences.setGKUser(app, user)
    }

    fun changeNotificationsPermission(activity: Activity, isChecked: Boolean) {
        // Checking asks for the permission, but unchecking opens the system settings, because an
        // app cannot revoke a permission it has already been granted.
        if (isChecked)
            PermissionsUtil.checkPermissions(activity, Manifest.permission.POST_NOTIFICATIONS)
        else
            PermissionsUtil.openNotificationSettings(activity)
    }
}
