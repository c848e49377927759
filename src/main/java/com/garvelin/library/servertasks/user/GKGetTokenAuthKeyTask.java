/*
 * Fetches a token auth key with a GET to "kiosk/token_auth_key", sending the provider cookie
 * stored in AppPreferences, and passes the "key" string to the listener. On a 200 with a body, any
 * Set-Cookie header replaces the stored cookie before the key is checked. A missing key, a missing
 * body or any other status clears the stored cookie and reports a generic error. Network failures
 * are left to HandledCallback, since onFailure is not overridden here.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import app.preferences.AppPreferences;

import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;

public class GKGetTokenAuthKeyTask extends BaseTask<GKGetTokenAuthKeyTask.Service> implements ServerTask<String, Void> {

    private static final String KEY = "key";
    private Context mContext;

    public GKGetTokenAuthKeyTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
    }

    /**
     * Every failure path goes through here: the stored provider cookie is cleared before the
     * generic error is reported, so the next task that reads the cookie no longer gets the old
     * one.
     */
    private void onResponseError(final ApiListener<String> listener) {
        AppPreferences.clearCookie(mContext);
        listener.onGenericError(mContext);
    }

    @Override
    public void execute(final ApiListener<String> listener, Void... params) {

        activeCall = service.get(AppPreferences.getProviderCookieKey(mContext));
        ((Call<JsonObject>) activeCall).enqueue(new HandledCallback<JsonObject>(listener) {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                int responseCode = response.code();
                // A 200 with an empty body takes the error path, so onSuccess is reached only when
                // a JSON body exists.
                if (responseCode == 200 && response.body() != null) {
                    JsonObject jsonObject = response.body();
                    logger.v(Logging.Tags.NONE, "response: " + filterPersonalInfoFromJson(jsonObject.toString()));
                    // get the cookie info for the current provider
                    String cookieHeader = response.headers().get("Set-Cookie");
                    // The new cookie is saved even when the body turns out to lack "key", but
                    // onResponseError then clears it again straight away.
                    if (cookieHeader != null) {
                        AppPreferences.setProviderCookieKey(mContext, cookieHeader);
                    }
                    if (jsonObject.has(KEY)) {
                        listener.onSuccess(jsonObject.get(KEY).getAsString());
                    } else {
                        onResponseError(listener);
                    }
                } else {
                    onResponseError(listener);
                }
            }
        });
    }

    interface Service {
        String ENDPOINT = "kiosk/token_auth_key";
        @GET(ENDPOINT)
        Call<JsonObject> get(@Header("Cookie") String cookie);
    }
}
