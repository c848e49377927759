package com.garvelin.logbook.utility

import android.util.Patterns

/**
 * Checks on what a user types into the sign-up and login forms.
 */
object ValidationUtil {
    private const val MIN_PASSWORD_LENGTH = 8

    @JvmStatic
    fun isEmailValid(email: String?): Boolean =
        !email.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    /** At least eight characters. */
    @JvmStatic
    fun isPasswordValid(password: String?): Boolean =
        password != null && password.length >= MIN_PASSWORD_LENGTH

    @JvmStatic
    fun isPhoneValid(phone: String?): Boolean =
        !phone.isNullOrBlank() && Patterns.PHONE.matcher(phone.trim()).matches()
}
