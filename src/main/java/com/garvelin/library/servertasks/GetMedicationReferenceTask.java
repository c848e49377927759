/*
 * Requests the medication reference list with a GET and passes the unwrapped array to the
 * listener. Transport failures go straight to onError. Non-success responses are converted into an
 * exception by RetrofitUtil.getExceptionFromErrorBody.
 */
package com.garvelin.library.servertasks;

import com.garvelin.data.gkmodels.meds.GKMedicationReference;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class GetMedicationReferenceTask extends BaseTask<GetMedicationReferenceTask.Service> implements ServerTask<GKMedicationReference[], Void> {
    private static final String ENDPOINT = "reference/medications";

    public GetMedicationReferenceTask(Retrofit client) {
        super(client, Service.class);
    }

    @Override
    public void execute(final ApiListener<GKMedicationReference[]> listener, Void... params) {
        listener.onPreExecute();
        activeCall = service.get();
        ((Call<Model>) activeCall).enqueue(new Callback<Model>() {
            @Override
            public void onFailure(Call<Model> call, Throwable t) {
                listener.onError(t);
            }

            @Override
            public void onResponse(Call<Model> call, Response<Model> response) {
                if (response.isSuccessful()) {
                    // The array is taken from the wrapper's medications field, so the body must be
                    // a JSON object holding that key.
                    listener.onSuccess(response.body().medications);
                    return;
                }

                listener.onError(RetrofitUtil.getExceptionFromErrorBody(response));
            }
        });
    }

    interface Service {
        @GET(ENDPOINT) Call<Model> get();
    }

    /**
     * Wrapper matching the response shape; only its medications array reaches the listener.
     */
    private static class Model {
        GKMedicationReference[] medications;
    }
}
