/*
 * Collects a date of birth and phone number after login and saves them into the stored user. setUp
 * prefills the birth date and SMS flag from the launching intent, and the date picker callback
 * replaces selectedDate. storeUserData then writes the values back through AppPreferences.
 */
package com.garvelin.logbook.viewmodel.ftue

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.PhoneEditText
import com.garvelin.logbook.utility.ValidationUtil
import com.garvelin.util.DateUtil
import app.preferences.AppPreferences
import java.util.Date

open class NovoPostLoginActivityViewModel(val context: Context) : ViewModel() {
    var userDob: String? = null
        private set
    var selectedDate: Date? = null
        private set
    var isSmsChecked: Boolean = false
        private set

    fun getFormattedDateFromPicker(year: Int, month: Int, day: Int): String {
        // Records the picked date so nextButtonEnabled and storeUserData see it, then returns its
        // display form.
        selectedDate = DateUtil.makeDateGMT(year, month, day, 0, 0)

        return LocalizedDateUtil.formatEventDate(selectedDate!!)
    }

    fun nextButtonEnabled(phoneEditText: PhoneEditText): Boolean {
        return selectedDate != null && phoneEditText.isPhoneNumberValid()
    }

    fun setUp(intent: Intent?) {
        intent?.extras?.let {
            userDob = it.getString("userDob")
            if (!userDob.isNullOrEmpty()) {
                // Only a non-empty userDob is parsed, so selectedDate stays null when the extra is
                // missing or blank.
                selectedDate = LocalizedDateUtil.parseDobGmt(userDob!!)
            }

            isSmsChecked = it.getBoolean("userSms")
        }
    }

    fun smsCheckBoxEnabled(phoneNumber: String) : Boolean {
        return phoneNumber.isNotEmpty() && ValidationUtil.isPhoneValid(phoneNumber)
    }

    fun storeUserData(phoneNumber: String, isSmsChecked: Boolean) {
        val gkUser = AppPreferences.getGKUser(context)
        // With no date chosen, the user's existing birth date is kept.
        selectedDate?.let {
            gkUser.dateOfBirthGMT = it
        }
        gkUser.phoneNumber = phoneNumber
        gkUser.receiveSms = isSmsChecked
        AppPreferences.setGKUser(context, gkUser)
    }

    open fun getLogoImageRes(): Int {
        return 0
    }

    fun getLogoImageResGarvelin(): Int {
        return R.drawable.logo
    }
}
