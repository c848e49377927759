/*
 * Sends a consent value with a PUT and lets HandledCallback handle responses, replacing only its
 * failure handling with a null-checked onError call.
 */
package com.garvelin.library.servertasks.user;

import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.PUT;

public class PutDexcomConsentTask extends BaseTask<PutDexcomConsentTask.Service> {
    private static final String CONSENT_KEY = "consent";

    interface Service {
        /**
         * The leading slash makes Retrofit resolve this path from the host root, ignoring any path
         * in the base URL.
         */
        String ENDPOINT = "/api/v2/partners/dexcom/consent";
        @PUT(ENDPOINT)
        Call<Void> put(@Body JsonObject body);
    }

    public PutDexcomConsentTask(Retrofit retrofit) {
        super(retrofit, Service.class);
    }

    /**
     * consent is sent as a JSON string under "consent". A null listener is tolerated before the
     * call and on failure.
     */
    public void execute(final ApiListener<Void> listener, String consent) {
        if (listener != null) { listener.onPreExecute(); }
        JsonObject requestData = new JsonObject();
        requestData.addProperty(CONSENT_KEY, consent);

        activeCall = service.put(requestData);
        ((Call<Void>) activeCall).enqueue(new HandledCallback<Void>(listener) {

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (listener != null) { listener.onError(t); }
            }
        });
    }
}
