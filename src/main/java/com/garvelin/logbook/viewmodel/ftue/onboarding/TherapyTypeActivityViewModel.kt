/*
 * Backs the therapy-type screen. setup takes the medication profile from the intent, and the
 * user's therapy choices are written into that same object before it is bundled for the next
 * screen or posted to the server. getTypeSelectionBundle decides which medication screens follow:
 * insulin first when chosen, and a later all-medications screen when both therapy kinds are
 * picked. Sections and the three item groups are built once, from string resources.
 */
package com.garvelin.logbook.viewmodel.ftue.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModel

import app.preferences.AppPreferences

import com.garvelin.data.models.MedicationConstants.MedicationType
import com.garvelin.data.models.MedicationListItem
import com.garvelin.data.models.MedicationProfile
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.library.servertasks.user.PostMedicationProfilesTask
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.logbook.R
import com.garvelin.networking.retrofit2.RetrofitUtil

class TherapyTypeActivityViewModel(private val context: Context) : ViewModel() {

    lateinit var profile: MedicationProfile

    val sections: Array<String> =
        context.resources.getStringArray(R.array.diabetes_therapy_headers)

    val items = run {
        val resources = context.resources
        MedicationListItem.fromString(
            arrayOf(
                resources.getStringArray(R.array.diabetes_therapy_insulin),
                resources.getStringArray(R.array.diabetes_therapy_non_insulin),
                resources.getStringArray(R.array.diabetes_therapy_none_other)
            )
        )
    }

    fun setup(intent: Intent) {
        // Throws if the extra is missing, so every later call depends on setup having succeeded.
        profile = intent.getParcelableExtra("medicationProfile")!!
    }

    private fun getUpdatedMedicationProfile(therapy: Array<MedicationProfile.Therapy?>): MedicationProfile {
        // Mutates the held profile rather than copying it, so a later bundle or post also carries
        // this therapy.
        return profile.apply {
            this.therapy = therapy
        }
    }

    fun getTypeSelectionBundle(hasInsulin: Boolean, hasBothTherapies: Boolean): Bundle {
        return Bundle().apply {
            // Both flags true gives INSULIN now and ALL next; hasInsulin false gives ALL with no
            // next screen.
            putSerializable(
                "medication",
                if (hasInsulin) MedicationType.INSULIN else MedicationType.ALL
            )

            if (hasBothTherapies) {
                putSerializable("nextMedication", MedicationType.ALL)
            }
        }
    }

    fun getUpdatedMedicationProfileBundle(medicationProfileTherapy: Array<MedicationProfile.Therapy?>): Bundle {
        return Bundle().apply {
            putParcelable(
                "medicationProfile",
                getUpdatedMedicationProfile(medicationProfileTherapy)
            )
        }
    }

    fun logEvent(selectedTypes: Array<String>) {
        EventLogging.logEnrollmentEvent(
            AnalyticsEvent.ENROLLMENT_THERAPY,
            AppPreferences.getCppStartedTimestamp(context),
            selectedTypes
        )
    }

    fun postMedicationsProfile(medicationProfileTherapy: Array<MedicationProfile.Therapy?>) {
        // Applies the therapy to the held profile before posting it, so the profile changes even
        // without a bundle.
        PostMedicationProfilesTask(RetrofitUtil.createRetrofit(context))
            .execute(null, getUpdatedMedicationProfile(medicationProfileTherapy))
    }
}
