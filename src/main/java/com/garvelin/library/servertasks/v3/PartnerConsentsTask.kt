/*
 * Posts a partner consent choice to the server and, on success, reloads the full consent list.
 * Results go to a (list, error) callback. updateConsent and createConsent each post a RequestModel
 * through Service and chain into getConsents, so the caller gets the refreshed list rather than
 * the posted item. getConsents maps the Gson models to PartnerConsent and stores them in
 * AppPreferences before calling back. Under MockUtil.isRunningTest the update post and the list
 * fetch are replaced by local results.
 */
package com.garvelin.library.servertasks.v3

import android.content.Context

import app.preferences.AppPreferences

import com.garvelin.data.models.PartnerConsent
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.localpersistence.mock.MockCall
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.util.MockUtil

import java.net.HttpURLConnection

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET

class PartnerConsentsTask(val context: Context): BaseTask<PartnerConsentsTask.Service>(RetrofitUtil.createRetrofit(context), Service::class.java),
    PartnerConsentsApi {

    interface Service {

        @retrofit2.http.POST(CONSENT_ENDPOINT)
        fun post(@retrofit2.http.Body requestBody: RequestModel): retrofit2.Call<Void>

        @GET(LIST_ENDPOINT)
        fun get(): retrofit2.Call<List<PartnerConsent.PartnerConsentGson>>
    }

    override fun updateConsent(partnerConsent: PartnerConsent, callback: (List<PartnerConsent>?, Throwable?) -> Unit) {
        // A consent with no choice ends here with (null, null), the same result as a rejected
        // post, and no request is sent.
        val choice = partnerConsent.choice ?: return callback.invoke(null, null)
        // Under test a MockCall answering HTTP 200 replaces the post, so the success branch runs
        // and getConsents returns an empty list.
        val call = if(MockUtil.isRunningTest()) {
            MockCall.Builder(Void::class.java)
                .responseCode(HttpURLConnection.HTTP_OK)
                .build()
        } else {
            service.post(RequestModel(consent = choice, version = partnerConsent.version, partner = partnerConsent.partner))
        }
        call.enqueue(object: retrofit2.Callback<Void> {
            override fun onResponse(call: retrofit2.Call<Void>, response: retrofit2.Response<Void>) {
                if (response.isSuccessful) {
                    getConsents(callback)
                } else {
                    callback.invoke(null, null)
                }
            }

            override fun onFailure(call: retrofit2.Call<Void>, t: Throwable) {
                // Only transport failures carry a Throwable; HTTP error statuses above give a null
                // error.
                callback.invoke(null, t)
            }
        })
    }

    override fun createConsent(partnerConsent: PartnerConsent, callback: (List<PartnerConsent>?, Throwable?) -> Unit) {
        // Unlike updateConsent, this path has no test branch and always posts through the service.
        val choice = partnerConsent.choice ?: return callback.invoke(null, null)
        service.post(RequestModel(choice, partnerConsent.version, partnerConsent.partner))
            .enqueue(object : Callback<Void> {
            override fun onFailure(call: Call<Void>, t: Throwable) {
                callback.invoke(null, t)
            }

            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    getConsents(callback)
                } else {
                    callback.invoke(null, null)
                }
            }
        })
    }

    override fun getConsents(callback: (List<PartnerConsent>?, Throwable?) -> Unit) {
        if (MockUtil.isRunningTest()) {
            // Under test AppPreferences is not written.
            callback.invoke(listOf(), null)
        } else {
            service.get().enqueue(object : Callback<List<PartnerConsent.PartnerConsentGson>> {
                override fun onFailure(call: Call<List<PartnerConsent.PartnerConsentGson>>, t: Throwable) {
                    callback.invoke(null, t)
                }

                override fun onResponse(call: Call<List<PartnerConsent.PartnerConsentGson>>, response: Response<List<PartnerConsent.PartnerConsentGson>>) {
                    // body() is null for an unsuccessful response, so an HTTP error yields (null,
                    // null) and leaves the stored consents unchanged.
                    val gson = response.body()
                    val list = gson?.map { it.toPartnerConsent() }
                    list?.run {
                        // Stored before the callback runs, so AppPreferences already holds the new
                        // list when the callback reads it.
                        AppPreferences.setPartnerConsents(context, this)
                    }
                    callback.invoke(list, null)
                }
            })
        }
    }

    data class RequestModel(val consent: PartnerConsent.Choice?, val version: String?, val partner: String)

    companion object {
        const val CONSENT_ENDPOINT = "/api/v2/partners/partner_consents/consent"
        const val LIST_ENDPOINT = "/api/v2/partners/partner_consents/list"
    }
}
