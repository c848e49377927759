/*
 * Retrofit tasks that fetch and submit MIDS feedback on the feedbacks endpoint. Get unwraps the
 * "mids_feedback" object and parses it with Gson into a MidsFeedback. Post wraps one MidsFeedback
 * under "feedback" and sends it. Both call onPreExecute, store the call in activeCall, and report
 * the outcome through the listener.
 */
package com.garvelin.mids.servertask;

import com.garvelin.mids.model.MidsFeedback;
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

public abstract class MidsFeedbackTask<R,P> extends BaseTask<MidsFeedbackTask.Service> implements ServerTask<R,P> {
    /**
     * This endpoint has no leading slash, so Retrofit resolves it relative to the base URL's path,
     * unlike the absolute v3 path in GKPatientAdjustmentTask.
     */
    private static final String ENDPOINT = "mids/feedbacks";
    private static final String GET_OBJECT_NAME = "mids_feedback";
    /**
     * Responses and requests use different wrapper keys, so the two names must not be swapped.
     */
    private static final String POST_OBJECT_NAME = "feedback";

    public MidsFeedbackTask(Retrofit retrofit) {
        super(retrofit, Service.class);
    }

    interface Service {
        @GET(ENDPOINT)
        Call<JsonElement> get();
        @POST(ENDPOINT)
        Call<Void> post(@Body JsonElement feedback);
    }

    @SuppressWarnings("unused")
    public static class Get extends MidsFeedbackTask<MidsFeedback, Void> {
        public Get(Retrofit retrofit) {
            super(retrofit);
        }


        @Override
        public void execute(final ApiListener<MidsFeedback> listener, Void... params) {
            if(listener != null) listener.onPreExecute();
            Call<JsonElement> call = service.get();
            activeCall = call;
            call.enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    // Nothing is parsed when no listener is given.
                    if(listener != null){
                        if(response.isSuccessful()) {
                            // The feedback object is read from the top-level "mids_feedback"
                            // member of the response body.
                            JsonElement object = response.body().getAsJsonObject().get(GET_OBJECT_NAME);
                            MidsFeedback result = new Gson().fromJson(object, MidsFeedback.class);
                            listener.onSuccess(result);
                        } else {
                            // A non-2xx status is turned into an exception carrying the error body
                            // text.
                            String errBody = RetrofitUtil.readErrorBody(response);
                            listener.onError(new Exception(errBody));
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    if(listener != null) listener.onError(t);
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public static class Post extends MidsFeedbackTask<Void, MidsFeedback> {
        public Post(Retrofit retrofit) {
            super(retrofit);
        }

        @Override
        public void execute(final ApiListener<Void> listener, MidsFeedback... params) {
            // Exactly one feedback object must be passed; any other count throws before
            // onPreExecute runs.
            if(params.length!=1) throw new IllegalArgumentException("Wrong # of params");
            if(listener != null) listener.onPreExecute();

            JsonObject json = new JsonObject();
            // The model is serialized with Gson's default field naming and nested under
            // "feedback", giving a body of the form {"feedback": {...}}.
            json.add(POST_OBJECT_NAME, new Gson().toJsonTree(params[0], MidsFeedback.class));

            Call<Void> call = service.post(json);
            activeCall = call;
            // Under tests the request is never enqueued, and success is reported at once with
            // null.
            if(MockUtil.isRunningTest()) {
                if(listener != null) listener.onSuccess(null);
            } else {
                call.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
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
