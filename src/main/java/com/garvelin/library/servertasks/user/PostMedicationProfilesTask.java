/*
 * Posts one medication profile wrapped under "medicationProfile" and leaves the outcome to
 * HandledCallback. When a test is running, a mock call answering 200 replaces the network request.
 */
package com.garvelin.library.servertasks.user;

import com.garvelin.data.models.MedicationProfile;
import com.garvelin.localpersistence.mock.MockCall;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.MockUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class PostMedicationProfilesTask extends BaseTask<PostMedicationProfilesTask.Service>
        implements ServerTask<Void, MedicationProfile> {

    interface Service {
        String ENDPOINT = "medication_profiles";
        @POST(ENDPOINT)
        Call<Void> post(@Body JsonObject body);
    }

    public PostMedicationProfilesTask(Retrofit retrofit) {
        super(retrofit, Service.class);
    }

    @Override
    public void execute(ApiListener<Void> listener, MedicationProfile ... params) {
        if (listener != null) { listener.onPreExecute(); }
        // Only the first param is used and at least one is required; handleDeepMunging runs on
        // that profile before Gson serializes it.
        MedicationProfile profile = params[0];
        profile.handleDeepMunging();

        JsonObject requestData = new JsonObject();
        requestData.add("medicationProfile", new Gson().toJsonTree(profile));

        // MockUtil.isRunningTest picks a MockCall built with code 200, so tests get that response
        // without contacting a server.
        activeCall = MockUtil.isRunningTest() ? new MockCall.Builder<Void>(Void.class)
                .responseCode(200)
                .build() : service.post(requestData);

        ((Call<Void>) activeCall).enqueue(new HandledCallback<Void>(listener) {});
    }
}
