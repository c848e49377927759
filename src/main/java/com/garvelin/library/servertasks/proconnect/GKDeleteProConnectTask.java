/*
 * Sends an HTTP DELETE to pro_connect/<provider code> and reports the outcome to an optional
 * listener. The constructor builds the Retrofit service through BaseTask. execute formats the
 * path, signals onPreExecute and enqueues the call, so the result arrives later on Retrofit's
 * callback. Only a 204 reply counts as success.
 */
package com.garvelin.library.servertasks.proconnect;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.DELETE;
import retrofit2.http.Url;

public class GKDeleteProConnectTask extends BaseTask<GKDeleteProConnectTask.Service> implements ServerTask<String, Void> {
    /**
     * The %s slot takes the provider code, so code "abc" gives the relative path
     * "pro_connect/abc".
     */
    private static final String DELETE_URL_FORMAT = "pro_connect/%s";

    private String mCode;
    /**
     * Passed to onGenericError when the server answers with any status other than 204.
     */
    private Context mContext;

    public GKDeleteProConnectTask(@NonNull Context context, @NonNull String providerCode) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mCode = providerCode;
        mContext = context;
    }

    @Override
    public void execute(@Nullable final ApiListener<String> listener, @Nullable Void... params) {
        String url = String.format(DELETE_URL_FORMAT, mCode);

        if (listener != null) {
            listener.onPreExecute();
        }

        // Unlike the other tasks in this package, this call is enqueued directly and not stored in
        // activeCall.
        service.delete(url).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                // With no listener, a response is dropped without logging, while onFailure still
                // logs.
                if (listener == null) {
                    return;
                }
                int responseCode = response.code();
                // Only 204 No Content counts as success, so even a 200 is logged and reported as a
                // generic error.
                if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                    logger.e(Logging.Tags.SYNC, "Provider API call failed with status code: " + responseCode);
                    listener.onGenericError(GKDeleteProConnectTask.this.mContext);
                    return;
                }

                // No body is read, and the listener gets the fixed string "success".
                listener.onSuccess("success");
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                logger.e("Error deleting pro-connect", t);
                if (listener != null) {
                    listener.onError(t);
                }
            }
        });
    }

    interface Service {
        @DELETE
        Call<String> delete(@Url String url);
    }
}
