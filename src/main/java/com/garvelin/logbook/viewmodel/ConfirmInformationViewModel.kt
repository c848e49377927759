/*
 * Keeps the stored user, loaded once from preferences at construction, so a confirmation screen
 * can check, fill and save the user's name and shipping address. The country list comes from the
 * injected task and is cached in countries. A failed load leaves the cache null, so
 * networkStateChanged can retry when the connection returns. Edits from setup or updateFields stay
 * in memory until saveUserObject writes the user back.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKAddress
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.Country
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver.NetworkState
import com.garvelin.library.servertasks.GKGetCountriesTask
import com.garvelin.logbook.R
import com.garvelin.networking.ApiListener
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

open class ConfirmInformationViewModel(protected val context: Context) : ViewModel(), KoinComponent {
    val getCountriesTask: GKGetCountriesTask by inject()
    /**
     * Open so a subclass can supply its own title; this base class returns 0.
     */
    open val flavoredTitle: Int
        get() = 0

    val flavoredTitleGarvelin: Int
        @StringRes
        get() = R.string.shipping_address

    val user: GKUser
    val stateArray: Array<String>
    /**
     * Null means no successful load yet, which is what networkStateChanged checks. An empty list
     * still counts as loaded but fails areRequiredFieldsSet.
     */
    var countries: List<Country>? = null

    init {
        user = AppPreferences.getGKUser(context)
        stateArray = context.resources.getStringArray(R.array.state_names)
    }

    /**
     * Every field except line2 must be non-empty, and the countries must have loaded. So this
     * stays false until initCountries succeeds with at least one country.
     */
    fun areRequiredFieldsSet(): Boolean {
        return (!user.firstName.isNullOrEmpty()
                && !user.lastName.isNullOrEmpty()
                && user.address != null
                && !user.address.line1.isNullOrEmpty()
                && !user.address.city.isNullOrEmpty()
                && !user.address.state.isNullOrEmpty()
                && !user.address.zipcode.isNullOrEmpty()
                && !user.address.country.isNullOrEmpty()
                && !countries.isNullOrEmpty())
    }

    fun initCountries(onResult: (List<Country>) -> Unit, onError: () -> Unit) {
        getCountriesTask.execute(object : ApiListener<List<Country>>() {
            override fun onSuccess(t: List<Country>) {
                // The cache is set before the callback so that areRequiredFieldsSet already sees
                // it inside onResult.
                countries = t
                onResult(t)
            }

            override fun onError(t: Throwable?) {
                // Countries are left untouched, so a null cache stays null and a later CONNECTED
                // state triggers another load.
                onError()
            }

            override fun onPreExecute() {}
        })
    }

    /**
     * Loads the countries once the network is connected, if they have not been loaded yet.
     */
    fun networkStateChanged(state: NetworkState?, onResult: (List<Country>) -> Unit, onError: () -> Unit) {
        if (state == NetworkState.CONNECTED && countries == null) {
            initCountries(onResult, onError)
        }
    }

    /**
     * Stores the in-memory user as it is now, including any edits made since construction.
     */
    fun saveUserObject() {
        AppPreferences.setGKUser(context, user)
    }

    fun setup() {
        val genericData = AppPreferences.getGenericEnrollmentData(context)
        // Without patient data nothing changes. Otherwise the name and the whole address are
        // replaced, including fields the user had already typed.
        genericData?.patientData?.let {
            user.firstName = it.firstName
            user.lastName = it.lastName
            user.address = it.address
        }
    }

    fun updateFields(firstName: String, lastName: String, line1: String, line2: String, city: String, state: String, zipcode: String, country: String) {
        user.firstName = firstName
        user.lastName = lastName
        // Creates the address first, because the field assignments below dereference it.
        if (user.address == null) {
            user.address = GKAddress()
        }
        user.address.line1 = line1
        user.address.line2 = line2
        user.address.city = city
        user.address.state = state
        user.address.zipcode = zipcode
        user.address.country = country
    }

    companion object {
        const val USA_CODE = "usa"
    }
}
