/*
 * Builds the blood-pressure category table shown to the user, as a list of rows that each pair a
 * localized range label with a BloodPressureUtil category. There are two fixed tables: an
 * international one with seven rows and a USA one with four. getCategories picks one by reading
 * the stored user through AppPreferences and checking isFromUsa. Every label is assembled from
 * string resources at call time, so nothing is cached and each call builds a new list.
 */
package com.garvelin.logbook.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.garvelin.data.util.isFromUsa
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.BloodPressureUtil
import app.preferences.AppPreferences

/**
 * Exposes only getCategories; the two table builders are private and share no state beyond the
 * Application context.
 */
class UnderstandingBPActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One table row: rangeString is the finished systolic/diastolic text, and
     * bloodPressureCategory is the category it describes.
     */
    data class BloodPressureCategoryWithUiData(
        val rangeString: String,
        val bloodPressureCategory: BloodPressureUtil.BloodPressureCategory
    )

    /**
     * Seven rows in a fixed order. Each label fills triple_placeholder with a systolic part, a
     * connector and a diastolic part. For example, Normal becomes the 120–129 dash text, the
     * and_or word, then the 80–84 dash text. The Optimal and isolated systolic rows use the plain
     * and connector instead; the latter pairs at least 140 with under 90.
     */
    private fun getInternational(): List<BloodPressureCategoryWithUiData> {
        /**
         * Fetched through getApplication on each call, so labels are resolved from the
         * Application's resources rather than from a stored Context.
         */
        val application: Context = getApplication<Application>()
        return listOf(
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.less_than_placeholder, "120"),
                    application.getString(R.string.and),
                    application.getString(R.string.less_than_placeholder, "80")
                ),
                BloodPressureUtil.BloodPressureCategory.International.Optimal()
            ),
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.placeholder_dash_placeholder, "120", "129"),
                    application.getString(R.string.and_or),
                    application.getString(R.string.placeholder_dash_placeholder, "80", "84")
                ),
                BloodPressureUtil.BloodPressureCategory.International.Normal()
            ),
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.placeholder_dash_placeholder, "130", "139"),
                    application.getString(R.string.and_or),
                    application.getString(R.string.placeholder_dash_placeholder, "85", "89")
                ),
                BloodPressureUtil.BloodPressureCategory.International.HighNormal()
            ),
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.placeholder_dash_placeholder, "140", "159"),
                    application.getString(R.string.and_or),
                    application.getString(R.string.placeholder_dash_placeholder, "90", "99")
                ),
                BloodPressureUtil.BloodPressureCategory.International.Grade1Hypertension()
            ),
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.placeholder_dash_placeholder, "160", "179"),
                    application.getString(R.string.and_or),
                    application.getString(R.string.placeholder_dash_placeholder, "100", "109")
                ),
                BloodPressureUtil.BloodPressureCategory.International.Grade2Hypertension()
            ),
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.greater_than_or_equals_to_placeholder, "180"),
                    application.getString(R.string.and_or),
                    application.getString(R.string.greater_than_or_equals_to_placeholder, "110")
                ),
                BloodPressureUtil.BloodPressureCategory.International.Grade3Hypertension()
            ),
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.greater_than_or_equals_to_placeholder, "140"),
                    application.getString(R.string.and),
                    application.getString(R.string.less_than_placeholder, "90")
                ),
                BloodPressureUtil.BloodPressureCategory.International.IsolatedSystolicHypertension()
            )
        )
    }

    /**
     * Four rows. Normal and Elevated join their parts with and, and both give diastolic under 80.
     * The two hypertension stages use or: 130–139 or 80–89 for stage 1, and at least 140 or at
     * least 90 for stage 2.
     */
    private fun getUsa(): List<BloodPressureCategoryWithUiData> {
        val application: Context = getApplication<Application>()
        return listOf(
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.less_than_placeholder, "120"),
                    application.getString(R.string.and),
                    application.getString(R.string.less_than_placeholder, "80")
                ),
                BloodPressureUtil.BloodPressureCategory.Usa.Normal()
            ),
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.placeholder_dash_placeholder, "120", "129"),
                    application.getString(R.string.and),
                    application.getString(R.string.less_than_placeholder, "80")
                ),
                BloodPressureUtil.BloodPressureCategory.Usa.Elevated()
            ),
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.placeholder_dash_placeholder, "130", "139"),
                    application.getString(R.string.or),
                    application.getString(R.string.placeholder_dash_placeholder, "80", "89")
                ),
                BloodPressureUtil.BloodPressureCategory.Usa.HypertensionStage1()
            ),
            BloodPressureCategoryWithUiData(
                application.getString(
                    R.string.triple_placeholder,
                    application.getString(R.string.greater_than_or_equals_to_placeholder, "140"),
                    application.getString(R.string.or),
                    application.getString(R.string.greater_than_or_equals_to_placeholder, "90")
                ),
                BloodPressureUtil.BloodPressureCategory.Usa.HypertensionStage2()
            )
        )
    }

    /**
     * Returns the USA table when the stored user is from the USA and the international table
     * otherwise. The choice is made on every call, so a change to the stored user shows up on the
     * next call.
     */
    fun getCategories() = getApplication<Application>()
        .run {
            // Inside run, this is the Application, which serves as the Context for reading the
            // stored user.
            if (AppPreferences.getGKUser(this).isFromUsa()) {
                getUsa()
            } else {
                getInternational()
            }
        }
}
