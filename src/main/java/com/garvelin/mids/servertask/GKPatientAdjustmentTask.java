/*
 * Retrofit tasks for patient adjustments at the v3 patient_adjustments endpoint. The abstract base
 * binds the Service interface through BaseTask. Get downloads the list and converts each item into
 * a GKPatientAdjustment, and Post uploads one adjustment. Both tasks follow the same flow:
 * onPreExecute, store the call in activeCall, enqueue it, then report the result through onSuccess
 * or onError.
 */
package com.garvelin.mids.servertask;

import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.MockUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public abstract class GKPatientAdjustmentTask<R,P> extends BaseTask<GKPatientAdjustmentTask.Service> implements ServerTask<R,P> {
    private static final String ENDPOINT = "mids/patient_adjustments";

    public GKPatientAdjustmentTask(Retrofit retrofit) {
        super(retrofit, Service.class);
    }

    interface Service {
        /**
         * The leading slash makes Retrofit resolve this path from the host root, which drops any
         * path in the base URL. MidsFeedbackTask uses relative paths instead.
         */
        @GET("/api/v3/" + ENDPOINT)
        Call<JsonElement> get();
        @POST("/api/v3/" + ENDPOINT)
        Call<Void> post(@Body JsonElement object);
    }

    @SuppressWarnings("unused")
    public static class Get extends GKPatientAdjustmentTask<GKPatientAdjustment[],Void> {
        public Get(Retrofit retrofit){
            super(retrofit);
        }

        @Override
        public void execute(final ApiListener<GKPatientAdjustment[]> listener, Void... params) {
            if(listener != null) listener.onPreExecute();
            Call<JsonElement> call = service.get();
            activeCall = call;
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call,
                                       Response<JsonElement> response) {
                    // With a null listener the response is dropped without parsing.
                    if(listener != null){
                        if(response.isSuccessful()) {
                            // The expected body is an object holding a "patient_adjustments"
                            // array. For example, a two-element array yields two
                            // GKPatientAdjustment objects in the same order.
                            JsonElement patientAdjustments = response.body().getAsJsonObject().get("patient_adjustments");
                            GKPatientAdjustment.GKPatientAdjustmentGsonDownload[] patientAdjustmentDownloads = new Gson().fromJson(patientAdjustments, GKPatientAdjustment.GKPatientAdjustmentGsonDownload[].class);
                            GKPatientAdjustment[] result = new GKPatientAdjustment[patientAdjustmentDownloads.length];
                            for (int i=0; i<patientAdjustmentDownloads.length; i++) {
                                result[i] = new GKPatientAdjustment(patientAdjustmentDownloads[i]);
                            }
                            listener.onSuccess(result);
                        } else {
                            // For a non-2xx status, the error body text becomes the exception
                            // message.
                            String errBody = RetrofitUtil.readErrorBody(response);
                            listener.onError(new Exception(errBody));
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    // Network or IO failures arrive here rather than in onResponse.
                    if(listener != null) listener.onError(t);
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public static class Post extends GKPatientAdjustmentTask<Void,GKPatientAdjustment> {
        public Post(Retrofit retrofit){
            super(retrofit);
        }

        @Override
        public void execute(final ApiListener<Void> listener, GKPatientAdjustment... params) {
            // Exactly one adjustment is required. Zero or several params throw before the listener
            // hears anything.
            if(params.length!=1) throw new IllegalArgumentException("Wrong # of params");
            if(listener != null) listener.onPreExecute();
            JsonObject wrapper = new JsonObject();
            // The upload wrapper key is camelCase "patientAdjustment", while the download key is
            // snake_case.
            wrapper.add("patientAdjustment", params[0].getJsonElement());
            Call<Void> call = service.post(wrapper);
            activeCall = call;
            // Under tests the call is built and stored but never enqueued, and success is reported
            // synchronously with null.
            if(MockUtil.isRunningTest()) {
                if(listener != null) listener.onSuccess(null);
            } else {
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call,
                                           Response<Void> response) {
                        if(listener != null){
                            if(response.isSuccessful()) {
                                listener.onSuccess(null);
                            } else {
                                String errBody = RetrofitUtil.readErrorBody(response);
                                listener.onError(new Exception(errBody));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        if(listener != null) listener.onError(t);
                    }
                });
            }
        }
    }
}
