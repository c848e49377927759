/*
 * Records how long the user has been on each medication during onboarding, then posts the updated
 * medication profile. `setup` must run first: it fills the lateinit `profile` and `medications`
 * fields that `items` and `updateProfile` read, and reading them before that throws.
 * `updateProfile` turns each (medication, answer index) pair into an entry and sorts the entries
 * by medication type into three arrays. Those arrays replace the profile's lists before the
 * profile is posted and an enrollment event is logged.
 */
package com.garvelin.logbook.viewmodel.ftue.onboarding

import android.content.Context
import android.content.Intent

import androidx.core.util.Pair
import androidx.lifecycle.ViewModel

import com.garvelin.data.gkmodels.meds.GKMedicationReference
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.MedicationListItem
import com.garvelin.data.models.MedicationProfile
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.servertasks.user.PostMedicationProfilesTask
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.logbook.R
import com.garvelin.networking.retrofit2.RetrofitUtil

import app.preferences.AppPreferences

class TimeOnTherapyActivityViewModel(private val context: Context) : ViewModel() {

    private lateinit var medications : Array<MedicationListItem>
    lateinit var profile : MedicationProfile

    // A single section holding all medications
    val items
        get() = arrayOf(medications)

    /**
     * True only while the stored preferred unit still equals NOT_SET's value.
     */
    val multipleUnitsOfMeasurePossible
        get() = AppPreferences.getPreferredUnitOfMeasure(context) == BloodGlucoseUnits.NOT_SET.value

    fun setup(intent: Intent) {
        // The `!!` throws if the intent lacks this extra, so the intent must carry both the
        // profile and the medication list.
        profile = intent.getParcelableExtra<MedicationProfile>("medicationProfile")!!
        medications = (intent.getParcelableArrayListExtra<MedicationListItem>("medicationList")!!).toList().toTypedArray()
    }

    // Each pair holds a medication and the index of the selected time-on-therapy answer
    fun updateProfile(itemsWithSelection : List<Pair<*, *>>) {
        val insulins = ArrayList<MedicationProfile.Entry>()
        val pills = ArrayList<MedicationProfile.Entry>()
        val nonInsulinInjectables = ArrayList<MedicationProfile.Entry>()
        // Each pair's second value is an index into this array, and an index past its end throws.
        val possibleResponses = context.resources.getStringArray(POPUP_RES_ID)

        itemsWithSelection.forEach { itemWithSelection ->
            val entry = MedicationProfile.Entry()
            val block = itemWithSelection.first as MedicationListItem?
            entry.medicationGuid = block!!.reference!!.guid
            // The answer is stored as text, not as a number. For example, a second value of 2
            // stores the third string of the time_on_therapy array.
            entry.monthRange = possibleResponses[(itemWithSelection.second!! as Number).toInt()]
            entry.setTimestampToNow()
            // An entry for a medication with a null reference type, or any type not listed here,
            // is built but added to no list, so it is dropped from the profile.
            when(block.reference?.type) {
                GKMedicationReference.Type.INSULIN -> insulins.add(entry)
                GKMedicationReference.Type.INJECTABLE -> nonInsulinInjectables.add(entry)
                GKMedicationReference.Type.ORAL -> pills.add(entry)
                else -> {}
            }
        }
        // These assignments overwrite the profile's earlier lists, so medications missing from
        // itemsWithSelection no longer appear in the posted profile.
        profile.insulin = insulins.toTypedArray()
        profile.nonInsulinInjectable = nonInsulinInjectables.toTypedArray()
        profile.pill = pills.toTypedArray()

        PostMedicationProfilesTask(RetrofitUtil.createRetrofit(context)).execute(null, profile)
        EventLogging.logEnrollmentEvent(EventLoggingConstants.AnalyticsEvent.ENROLLMENT_TIME_ON_THERAPY, AppPreferences.getCppStartedTimestamp(context))
    }

    companion object {
        /**
         * Indexes passed to updateProfile refer to positions in this array.
         */
        val POPUP_RES_ID = R.array.time_on_therapy
    }
}
