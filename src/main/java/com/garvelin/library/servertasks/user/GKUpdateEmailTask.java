/*
 * Posts an old and a new email to change a user's address and reports the outcome to an optional
 * listener. execute builds the body and enqueues the call. Every failure path, whether transport,
 * 422 or another non-200 status, goes through handleError, which clears the stored cookie before
 * calling onError.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Updates the email of a given user. It requires two parameters: the old email of the user and the desired new email. As result returns Void.
 * A 422 response reports the server's error message when one is given.
 */
public class GKUpdateEmailTask extends BaseTask<GKUpdateEmailTask.Service> implements ServerTask<Void,String> {
    private Context mContext;

    interface Service {
        String ENDPOINT = "kiosk/change_patient_email";
        @POST(ENDPOINT)
        Call<JsonObject> updateEmail(@Body JsonObject data);
    }

    public GKUpdateEmailTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
    }

    @Override
    public void execute(final ApiListener<Void> listener, String... params) {
        // Exactly two params are required, old email first and new email second; any other count
        // throws before onPreExecute, so the listener hears nothing.
        if (params.length != 2) {
            throw new IllegalArgumentException("Expecting two params, old email and new email.");
        }
        JsonObject emailData = new JsonObject();
        emailData.addProperty("old_email", params[0]);
        emailData.addProperty("new_email", params[1]);

        if (listener != null) { listener.onPreExecute(); }
        activeCall = service.updateEmail(emailData);
        ((Call<JsonObject>) activeCall).enqueue(new Callback<JsonObject>() {

            private void handleError(Throwable e) {
                // The cookie is cleared on every error, before the listener runs.
                AppPreferences.clearCookie(mContext);
                if (listener != null) { listener.onError(e); }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable e) { handleError(e); }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                int responseCode = response.code();

                // 422 is tested first so its own message can be surfaced; every other non-200
                // status gets only the generic error.
                if (responseCode == 422) {
                    // The error body is parsed as a JSON object. Any read or parse exception
                    // leaves body null, and a null body or one without "error" falls back to
                    // ApiListener.getGenericError.
                    JsonObject body = null;
                    try {
                        if (response.errorBody() != null) {
                            body = new JsonParser().parse(response.errorBody().string()).getAsJsonObject();
                        }
                    } catch (Exception ignored) {
                        body = null;
                    }
                    if (body != null && body.has("error")) {
                        handleError(new Exception(body.get("error").getAsString()));
                    } else {
                        handleError(ApiListener.getGenericError(mContext));
                    }
                } else if (responseCode != 200) {
                    handleError(ApiListener.getGenericError(mContext));
                } else {
                    // Success carries no data, so the listener gets null.
                    if (listener != null) { listener.onSuccess(null); }
                }
            }
        });
    }
}
