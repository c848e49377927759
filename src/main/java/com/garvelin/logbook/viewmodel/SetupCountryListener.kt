/*
 * Handles the country list response. It finds the user's country of residence, stores that
 * country's majority age, and sets a default weight unit from it when none is saved yet. The start
 * and error callbacks do nothing.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.Country
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.networking.ApiListener
import app.preferences.AppPreferences

class SetupCountryListener(
    private val countryOfResidence: String,
    private val viewModel: MainActivityViewModel
) : ApiListener<List<Country>>() {
    override fun onPreExecute() {
    }

    override fun onSuccess(countryList: List<Country>) {
        // Codes are compared exactly. If no country matches, nothing is stored, not even the
        // majority age.
        val country = countryList.find { it.code == countryOfResidence } ?: return
        AppPreferences.setMajorityAge(viewModel.applicationContext, country.majorityAge)

        // A weight unit that is already saved is kept, and a country without a weight unit leaves
        // the default unset.
        if (AppPreferences.getDefaultWeightUnit(viewModel.applicationContext) == null) {
            val weightUnit = country.weightUnit
            if (weightUnit != null) {
                UserStatsUtility.updateDefaultWeightUnit(
                    viewModel.applicationContext,
                    GKUser.WeightUnits.fromSyncValue(weightUnit)
                )
            }
        }
    }

    override fun onError(e: Throwable?) {
    }
}
