/*
 * Lists the selectable blood glucose units as display strings and saves the chosen unit into
 * stored preferences. It then logs an enrollment event carrying the chosen string.
 */
package com.garvelin.logbook.viewmodel.ftue.onboarding

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R

import app.preferences.AppPreferences

class UnitOfMeasurementActivityViewModel(private val app: Application) : AndroidViewModel(app) {

    private fun logEvent(unitOfMeasurement: String) {
        EventLogging.logEnrollmentEvent(EventLoggingConstants.AnalyticsEvent.ENROLLMENT_UNIT_OF_MEASUREMENT, AppPreferences.getCppStartedTimestamp(app), arrayOf(unitOfMeasurement))
    }

    /**
     * NOT_SET is filtered out first, so its branch below never produces a shown item. It exists
     * only to make the `when` exhaustive.
     */
    val items
        get() = BloodGlucoseUnits.values()
            .filter { it != BloodGlucoseUnits.NOT_SET }
            .map {
                when (it) {
                    BloodGlucoseUnits.MGDL -> app.getString(R.string.mg_dl)
                    BloodGlucoseUnits.MMOL -> app.getString(R.string.mmol)
                    BloodGlucoseUnits.NOT_SET -> ""
                }
            }.toTypedArray()

    fun updatePreferences(unitOfMeasurement: String) {
        val preferences = AppPreferences.getGKPreferences(app)
        // The display string is converted by `fromStringValue`, and only that unit's value is
        // stored.
        preferences.meterUnits = BloodGlucoseUnits.fromStringValue(unitOfMeasurement).value
        AppPreferences.setGKPreferences(app, preferences)
        // The event carries the raw string that was passed in, not the converted value.
        logEvent(unitOfMeasurement)
    }

}
