/*
 * Asks the server, through kiosk/pro_connect_patient, to connect a patient identified by email.
 * The stored provider cookie goes in the Cookie header. execute builds the JSON body, reads the
 * cookie from AppPreferences, keeps the call in activeCall and enqueues it. A non-200 reply
 * becomes an authorization error, the server's "error" message or a generic error. A 200 reply
 * counts as success only when it carries a providerGroupSite.
 */
package com.garvelin.library.servertasks.proconnect;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvelin.library.R;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.AuthorizationException;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class GKProviderProConnectTask extends BaseTask<GKProviderProConnectTask.Service> implements ServerTask<ProConnectResponse, Void> {
    private Context mContext;
    private String mEmail;
    private static final String ENDPOINT = "kiosk/pro_connect_patient";
    private static final String EMAIL = "email";

    public GKProviderProConnectTask(@NonNull Context context, @NonNull final String email) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mEmail = email;
        mContext = context;
    }

    @Override
    public void execute(@Nullable final ApiListener<ProConnectResponse> listener, @Nullable Void... params) {
        // execute needs a non-null listener, because every callback in this method calls it
        // without a check.
        listener.onPreExecute();
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty(EMAIL, mEmail);

        // The cookie is read on each execute, so a cookie updated after the task was built is
        // still used.
        String providerCookieKey = AppPreferences.getProviderCookieKey(mContext);
        activeCall = service.post(jsonBody, providerCookieKey);

        ((Call<ProConnectResponse>) activeCall).enqueue(new Callback<ProConnectResponse>() {
            @Override
            public void onResponse(Call<ProConnectResponse> call, retrofit2.Response<ProConnectResponse> response) {
                int responseCode = response.code();
                if (responseCode != 200) {
                    logger.e(Logging.Tags.SYNC, "Provider API call failed with status code: " + responseCode);
                    // A 421 is reported as an authorization error and ends handling here, so the
                    // listener gets a single callback.
                    if (responseCode == 421) {
                        listener.onError(new AuthorizationException(mContext.getString(R.string.sync_error_authorization)));
                        return;
                    }
                    if (response.errorBody() != null) {
                        try {
                            String json = response.errorBody().string();
                            // An empty or unreadable error body is reported as a generic error.
                            if (json != null && !json.isEmpty()) {
                                // Only a JSON object whose "error" is a primitive produces a
                                // message. For example, {"error":"Unknown email"} becomes
                                // onError(new Exception("Unknown email")), while an array or
                                // {"error":{...}} falls through to onGenericError.
                                JsonElement root = new JsonParser().parse(json);
                                JsonElement errorElement = root.isJsonObject() ? root.getAsJsonObject().get("error") : null;
                                if (errorElement != null && errorElement.isJsonPrimitive()) {
                                    listener.onError(new Exception(errorElement.getAsString()));
                                } else {
                                    listener.onGenericError(mContext);
                                }
                            } else {
                                listener.onGenericError(mContext);
                            }

                        } catch (IOException | JsonParseException e) {
                            logger.e(e.getLocalizedMessage());
                            listener.onGenericError(mContext);
                        }
                    }
                    return;
                }

                // A 200 without a body, or without a providerGroupSite, is not a usable connection
                // and is reported as a generic error.
                if (response.body() == null || response.body().providerGroupSite == null) {
                    listener.onGenericError(mContext);
                    return;
                }

                listener.onSuccess(response.body());
            }

            @Override
            public void onFailure(Call<ProConnectResponse> call, Throwable t) {
                listener.onError(t);
            }
        });
    }

    interface Service {
        @POST(ENDPOINT)
        Call<ProConnectResponse> post(@Body JsonObject body, @Header("Cookie") String cookie);
    }
}
