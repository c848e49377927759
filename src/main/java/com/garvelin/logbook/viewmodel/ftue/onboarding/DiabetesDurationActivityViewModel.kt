/*
 * Records how long the user has had diabetes into a medication profile kept in memory, which is
 * loaded from preferences when the view model is built. updateProfile leaves the profile's
 * diabetes array either empty or holding one entry with the chosen month range. It also keeps the
 * user's stored diabetes type in step with that entry's name, then logs the analytics event.
 * bundle hands the profile to the next screen, so it should be read after updateProfile.
 */
package com.garvelin.logbook.viewmodel.ftue.onboarding

import android.content.Context
import android.os.Bundle

import androidx.lifecycle.ViewModel

import app.preferences.AppPreferences

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.MedicationProfile
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.logbook.R

class DiabetesDurationActivityViewModel(private val context: Context) : ViewModel() {

    /**
     * May be null when no profile is stored; updateProfile replaces null with a new profile, so
     * bundle carries null if read first.
     */
    private var profile: MedicationProfile? = AppPreferences.getMedicationProfile(context)

    val durationItems: Array<String> = context.resources.getStringArray(R.array.duration_of_diabetes)

    val bundle: Bundle
        get() {
            return Bundle().apply {
                putParcelable("medicationProfile", profile)
            }
        }

    /**
     * True only while the stored preferred unit still equals the NOT_SET value.
     */
    val multipleUnitsOfMeasurePossible: Boolean
        get() = AppPreferences.getPreferredUnitOfMeasure(context) == BloodGlucoseUnits.NOT_SET.getValue()

    fun logEvent(monthRange: String?) {
        // A null selection logs nothing.
        if (monthRange == null) return

        EventLogging.logEnrollmentEvent(
            AnalyticsEvent.ENROLLMENT_TIME_SINCE_DIAGNOSIS,
            AppPreferences.getCppStartedTimestamp(context),
            arrayOf(monthRange)
        )
    }

    fun updateProfile(monthRange: String?) {
        val user = AppPreferences.getGKUser(context)
        if (profile == null) {
            profile = MedicationProfile()
        }
        val currentProfile = profile!!

        // diabetes should be EMPTY or have valid values (otherwise there's a conflict between MedicationProfile
        // and our diabetes duration screen)
        var diabetesEntry: MedicationProfile.Entry?
        if (!currentProfile.diabetes.isNullOrEmpty()) {
            // Only the first diabetes entry is kept; any later entries are dropped when the array
            // is rebuilt below.
            diabetesEntry = currentProfile.diabetes[0]
            val diabetesTypeValue = diabetesEntry.name
            // An entry without a name is discarded, so the diabetes array ends up empty below.
            if (diabetesTypeValue == null) {
                diabetesEntry = null
            } else {
                // Here the existing profile's type wins and is copied into the stored user.
                user.diabetesType = GKUser.DiabetesType.fromSyncValue(diabetesTypeValue)
                AppPreferences.setGKUser(context, user)
            }
        } else {
            // With no existing entry, a new one takes its name from the user's stored type, so the
            // sync runs the other way.
            diabetesEntry = MedicationProfile.Entry()
            diabetesEntry.name = user.diabetesType.syncValue
        }

        if (diabetesEntry != null) {
            diabetesEntry.monthRange = monthRange
            diabetesEntry.setTimestampToNow()
            currentProfile.diabetes = arrayOf(diabetesEntry)
        } else {
            currentProfile.diabetes = arrayOf()
        }

        // Runs even when the diabetes array was emptied.
        logEvent(monthRange)
    }
}
