package com.garvelin.logbook.viewmodel.ftue

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModel

/**
 * The notice shown to a user who signs up as a minor; it hands the sign-up extras on to the
 * guardian step.
 */
class SignupAsMinorActivityViewModel : ViewModel() {
    /** Must be assigned before any other member is read. */
    lateinit var intent: Intent

    val countryOfResidence: String?
        get() = intent.getStringExtra("countryOfResidence")

    val signupAsMinorBundle: Bundle
        get() = intent.extras ?: Bundle()
}
