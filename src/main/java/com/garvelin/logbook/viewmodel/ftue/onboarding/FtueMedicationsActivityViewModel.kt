/*
 * Drives one medication-picking screen of onboarding from its launch intent. setup must run first:
 * it stores the intent and reads the medication type from "medication" on the first screen or
 * "nextMedication" after it. Every other member reads type or intent and throws if setup was
 * skipped. getAllMedications and getSectionTitle return parallel arrays, with one section per
 * queried type. getMedicationBundle merges this screen's picks with earlier ones, saves their
 * titles to preferences and passes the list and the incoming medication profile on.
 */
package com.garvelin.logbook.viewmodel.ftue.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModel

import app.preferences.AppPreferences

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.meds.GKMedicationReference
import com.garvelin.data.models.MedicationConstants.MedicationType
import com.garvelin.data.models.MedicationListItem
import com.garvelin.data.models.MedicationProfile
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.logbook.R

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FtueMedicationsActivityViewModel(private val context: Context) : ViewModel(), KoinComponent {

    private lateinit var type: MedicationType
    private lateinit var intent: Intent

    private val databaseHelper by inject<GarvelinDatabaseHelper>()

    /**
     * Converts each list to an array in argument order, so two lists of 3 and 5 items give arrays
     * of sizes 3 and 5; the array of nulls only supplies the count of indices.
     */
    private fun toArrays(vararg lists: List<GKMedicationReference>): Array<Array<GKMedicationReference>> {
        return arrayOfNulls<List<GKMedicationReference>>(lists.size)
            .mapIndexed { index, _ -> lists[index].toTypedArray() }
            .toTypedArray()
    }

    fun getAllMedications(): Array<Array<GKMedicationReference>> {
        // Only INSULIN and ALL are handled; any other type throws.
        return when (type) {
            MedicationType.INSULIN -> {
                // Insulin references that are not soft-deleted form the single section.
                val whereArgs = databaseHelper.medicationReferenceDao.queryBuilder()
                    .where()
                    .eq("type", GKMedicationReference.Type.INSULIN)
                    .and()
                    .eq("softDeleted", false)
                    .query()
                toArrays(whereArgs)
            }

            MedicationType.ALL -> {
                val injection = databaseHelper.medicationReferenceDao.queryBuilder()
                    .where()
                    .eq("type", GKMedicationReference.Type.INJECTABLE)
                    .and()
                    .eq("softDeleted", false)
                    .query()
                val oral = databaseHelper.medicationReferenceDao.queryBuilder()
                    .where()
                    .eq("type", GKMedicationReference.Type.ORAL)
                    .and()
                    .eq("softDeleted", false)
                    .query()
                // Injectable comes before oral, matching the order of titles in getSectionTitle.
                toArrays(injection, oral)
            }

            else -> throw IllegalArgumentException("Unable to save meds for type $type!")
        }
    }

    fun getMedicationBundle(allSelectedItems: ArrayList<MedicationListItem>): Bundle {
        // A missing extra counts as not the first screen.
        val isFirstScreen = intent.getBooleanExtra("firstScreen", false)
        val previousList = intent.getParcelableArrayListExtra<MedicationListItem>("medicationList")

        // After the first screen, the items picked earlier are carried over and this screen's picks are appended
        val allItems = previousList?.let { previous ->
            if (isFirstScreen) {
                // On the first screen, or when the intent has no previous list, only this screen's
                // picks are used.
                allSelectedItems
            } else {
                // Builds a new list, previous picks first: 2 earlier plus 3 now gives 5 items.
                ArrayList(previous).apply {
                    addAll(allSelectedItems)
                }
            }
        } ?: allSelectedItems

        // A set, so a title picked on more than one screen is stored once.
        val nameSet = mutableSetOf<String>()
        allItems.forEach { nameSet.add(it.title) }

        return Bundle().apply {
            putParcelableArrayList("medicationList", allItems)
            // The profile passes through unchanged from the incoming intent.
            putParcelable(
                "medicationProfile",
                intent.getParcelableExtra<MedicationProfile>("medicationProfile")
            )
        }.apply {
            // Saved as a side effect every time the bundle is built.
            AppPreferences.setEnrollmentMedications(context, nameSet)
        }
    }

    fun getSectionTitle(): Array<String> {
        return when (type) {
            // One section with an empty title, matching the single array from getAllMedications.
            MedicationType.INSULIN -> arrayOf("")
            MedicationType.ALL -> arrayOf(context.getString(R.string.injectables), context.getString(R.string.orals))
            else -> throw IllegalArgumentException("Unable to save meds for type $type!")
        }
    }

    /**
     * Any type other than INSULIN shows the medication title, including types the other methods
     * reject.
     */
    val titleText: String
        get() = if (type == MedicationType.INSULIN) {
            context.getString(R.string.insulin)
        } else {
            context.getString(R.string.medication)
        }

    fun logEnrollmentEvent() {
        val event = when {
            type == MedicationType.INSULIN -> AnalyticsEvent.ENROLLMENT_INSULIN
            else -> AnalyticsEvent.ENROLLMENT_MEDICATION
        }
        EventLogging.logEnrollmentEvent(event, AppPreferences.getCppStartedTimestamp(context))
    }

    fun setup(intent: Intent) {
        this.intent = intent
        val typeKey = if (intent.getBooleanExtra("firstScreen", false)) {
            "medication"
        } else {
            "nextMedication"
        }

        // Throws if the extra under the chosen key is missing or is not a MedicationType.
        type = intent.getSerializableExtra(typeKey) as MedicationType
    }
}
