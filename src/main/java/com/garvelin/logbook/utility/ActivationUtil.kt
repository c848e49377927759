/*
 * Reads enrollment state from stored preferences and writes a chosen country's settings into them.
 * fetchCountriesAndUpdateForUser runs the countries task and looks for the entry whose code
 * matches. It passes that entry to updateLocalPreferences and only then reports success. A null
 * code or a missing match goes to the listener's onError as one of the two exception objects.
 */
package com.garvelin.logbook.utility

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.Country
import com.garvelin.library.servertasks.GKGetCountriesTask
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.networking.ApiListener

object ActivationUtil {

    private const val CVS = "cvs"

    /**
     * These are objects, so each is one shared instance and listeners can test which failure
     * happened with ==.
     */
    object UserCountryNotFoundException : Exception()
    object NoUserCountryProvidedException : Exception()

    /**
     * The result is true when the enrolled-site list contains the CVS constant, or when any
     * provider-group site's authCode contains it. A null authCode counts as no match.
     */
    @JvmStatic
    fun isCvsEnrolled(context: Context?): Boolean {
        var result = AppPreferences.getEnrolledSites(context).contains(CVS)
        AppPreferences.getProviderGroupSites(context).forEach {
            if (it.authCode?.contains(CVS) == true) {
                result = true
            }
        }
        return result
    }

    fun fetchCountriesAndUpdateForUser(
        context: Context,
        countryCode: String?,
        task: GKGetCountriesTask,
        listener: ApiListener<List<Country>>
    ) {
        // A null code reports NoUserCountryProvidedException at once and never runs the task.
        countryCode?.let {
            task.execute(object : ApiListener<List<Country>>() {
                override fun onError(error: Throwable?) {
                    listener.onError(error)
                }

                override fun onSuccess(result: List<Country>) {
                    // The code match is exact and case-sensitive, and the first match wins if
                    // codes repeat. Preferences are written before onSuccess, so code run from
                    // onSuccess already reads the new values.
                    result.firstOrNull { country -> country.code == countryCode }?.let { country ->
                        updateLocalPreferences(country, context)
                        listener.onSuccess(result)
                    } ?: listener.onError(UserCountryNotFoundException)
                }
            })
        } ?: listener.onError(NoUserCountryProvidedException)
    }

    /**
     * Writes the majority age and four URLs unconditionally. A null unitOfMeasure or weightUnit
     * leaves the stored unit unchanged.
     */
    fun updateLocalPreferences(country: Country, context: Context) {
        AppPreferences.setMajorityAge(context, country.majorityAge)
        AppPreferences.setApiBaseUrl(context, country.urls.apiBase)
        AppPreferences.setWebAppUrl(context, country.urls.webApp)
        AppPreferences.setOmnipodMiddlewareUrl(context, country.urls.omnipodMiddleware)
        AppPreferences.setAnalyzerUrl(context, country.urls.analyzer)

        // The string "mixed", the NOT_SET sync value and any unrecognized string all store
        // NOT_SET. Only the MGDL and MMOL sync values store a specific unit.
        country.unitOfMeasure?.let { unitOfMeasure ->
            when (unitOfMeasure) {
                "mixed" -> {
                    AppPreferences.setPreferredUnitOfMeasure(
                        context,
                        BloodGlucoseUnits.NOT_SET.value
                    )
                }
                BloodGlucoseUnits.NOT_SET.toSyncValue() -> {
                    AppPreferences.setPreferredUnitOfMeasure(
                        context,
                        BloodGlucoseUnits.NOT_SET.value
                    )
                }
                BloodGlucoseUnits.MGDL.toSyncValue() -> {
                    AppPreferences.setPreferredUnitOfMeasure(
                        context,
                        BloodGlucoseUnits.MGDL.value
                    )
                }
                BloodGlucoseUnits.MMOL.toSyncValue() -> {
                    AppPreferences.setPreferredUnitOfMeasure(
                        context,
                        BloodGlucoseUnits.MMOL.value
                    )
                }
                else -> AppPreferences.setPreferredUnitOfMeasure(context, BloodGlucoseUnits.NOT_SET.value)
            }
        }

        // The sync string is turned into a WeightUnits value before it is saved as the default
        // weight unit.
        country.weightUnit?.let { weightUnitSyncValue ->
            val weightUnit = GKUser.WeightUnits.fromSyncValue(weightUnitSyncValue)
            UserStatsUtility.updateDefaultWeightUnit(context, weightUnit)
        }
    }
}
