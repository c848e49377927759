/*
 * Asks the provider site whether one fixed feature is enabled, authenticating with a header
 * derived from the provider token. Every response outcome is reduced to a string and passed to
 * onResponseFinish: "success", the auth code as text, "fail", or a resource error message.
 * onResponseFinish turns these into onSuccess, an AuthorizationException or a plain Exception. The
 * listener may be null, and execute, onResponseFinish and onFailure each check for that before
 * using it.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.library.R;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.AuthorizationException;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.ServerTask;
import com.google.gson.JsonObject;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public class GKGetSubscriptionStatus extends BaseTask<GKGetSubscriptionStatus.Service> implements ServerTask<String, Void> {
    /**
     * Combined with the partner info string in execute to produce the per-request auth header
     * value.
     */
    private final String mProviderAuthToken;

    private final Context mContext;

    /**
     * A non-standard HTTP code treated as an authorization failure. It is compared as an int
     * against the status code and then again as its string form "421" in onResponseFinish.
     */
    private static final int AUTH_ERROR_CODE = 421;
    private static final String ENDPOINT = "provider_site/feature_status";
    private static final String STATUS = "status";
    private static final String FEATURE = "feature";
    private static final String MEDTRONIC_SYNC = "medtronic_sync";

    public GKGetSubscriptionStatus(Retrofit retrofit, Context context, String authToken) {
        super(retrofit, Service.class);
        mContext = context;
        mProviderAuthToken = authToken;
    }

    interface Service {
        @GET(ENDPOINT)
        Call<JsonObject> get(@Header("GarvelinAuthToken") String garvelinAuthToken,
                             @Header("Cookie") String cookies,
                             @Query(FEATURE) String feature);
    }

    /**
     * For example, "success" calls onSuccess("success"), "421" calls onError with an
     * AuthorizationException, and "fail" or any message calls onError with an Exception carrying
     * that text.
     */
    private void onResponseFinish(ApiListener<String> listener, String response) {
        if (listener == null) {
            return;
        }
        if (response.equals("success")) {
            listener.onSuccess(response);
        } else if (response.equals(Integer.toString(AUTH_ERROR_CODE))) {
            listener.onError(new AuthorizationException());
        } else {
            listener.onError(new Exception(response));
        }
    }

    @Override
    public void execute(final ApiListener<String> listener, Void... params) {
        if (listener != null) {
            listener.onPreExecute();
        }
        // The string passed to getGarvelinAuthToken is built from the same feature value that is
        // sent as the query parameter.
        String partnerInfo = "feature=" + MEDTRONIC_SYNC;
        String authToken = getGarvelinAuthToken(partnerInfo, mProviderAuthToken);
        // The Cookie header is sent as an empty string, and the feature name goes in the query
        // parameter.
        service.get(authToken, "", MEDTRONIC_SYNC).enqueue(new HandledCallback<JsonObject>(listener) {
            @Override
            public void onResponse(Call<JsonObject> call,
                                   final retrofit2.Response<JsonObject> response) {
                // The try makes a null body or a missing or non-boolean "status" field report the
                // generic server-request error instead of throwing out of the callback.
                try {
                    int statusCode = response.code();
                    if (statusCode == AUTH_ERROR_CODE) {
                        onResponseFinish(listener, Integer.toString(AUTH_ERROR_CODE));
                    } else if (statusCode == 200) {
                        JsonObject results = response.body();
                        // A false status is not an error code from the server but still reaches
                        // the listener as onError with the message "fail".
                        boolean status = results.get(STATUS).getAsBoolean();
                        if (status) {
                            onResponseFinish(listener, "success");
                        } else {
                            onResponseFinish(listener, "fail");

                        }
                    } else {
                        // Any code other than 200 or 421, such as 500, ends here with the generic
                        // resource message.
                        onResponseFinish(listener, mContext.getString(R.string.error_making_server_request));
                    }
                } catch (Exception e) {
                    logger.e("GKGetSubscriptionStatus error" , e);
                    onResponseFinish(listener, mContext.getString(R.string.error_making_server_request));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (listener == null) {
                    return;
                }
                // UnknownHostException, raised when the host name cannot be resolved, gets the
                // no-internet message; every other failure gets the generic one.
                if (t instanceof UnknownHostException) {
                    listener.onError(new Exception(mContext.getString(R.string.no_internet_connection_error_message)));

                } else {
                    listener.onError(new Exception(mContext.getString(R.string.error_making_server_request)));
                }
            }
        });

    }
}
