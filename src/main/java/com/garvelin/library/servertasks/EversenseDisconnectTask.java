/*
 * Asks the server to disconnect the user's Eversense integration and, when the request succeeds,
 * records the account as disconnected in AppPreferences before reporting success. Each disconnect
 * call issues a new request and stores it in the inherited activeCall field.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.POST;

public class EversenseDisconnectTask extends BaseTask<EversenseDisconnectTask.Service> implements EversenseDisconnectApi {
    private static final String CLOUD_INTEGRATIONS_DISCONNECT_ENDPOINT = "partners/eversense/disconnect";
    private Context mContext;

    public EversenseDisconnectTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        // Kept for writing the preference in the response callback.
        mContext = context;
    }

    @Override
    public void disconnect(final ApiListener<? super Void> listener) {
        if (listener != null) {
            listener.onPreExecute();
        }

        activeCall = service.disconnect();
        ((Call<Void>) activeCall).enqueue(new Callback<Void>() {

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (listener != null) {
                    listener.onError(t);
                }
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Because of this early return, the preference is cleared only when a listener was
                // given.
                if (listener == null) {
                    return;
                }

                if (response.isSuccessful()) {
                    AppPreferences.setEversenseConnected(mContext, false);
                    listener.onSuccess(null);
                } else {
                    listener.onError(RetrofitUtil.getExceptionFromErrorBody(response));
                }
            }
        });
    }

    interface Service {
        /**
         * The leading slash makes Retrofit resolve the path from the host root, ignoring any path
         * in the base URL.
         */
        @POST("/api/v2/" + CLOUD_INTEGRATIONS_DISCONNECT_ENDPOINT)
        Call<Void> disconnect();
    }
}
