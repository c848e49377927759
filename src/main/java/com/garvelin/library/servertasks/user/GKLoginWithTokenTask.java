/*
 * Signs a user in on the kiosk sign_in_patient_with_token endpoint with a provider's token instead
 * of a password. execute posts the email and device information with a GarvelinAuthToken header
 * derived from the body text and the provider token. It reports success as onSuccess(null). A 401
 * gives the incorrect email/password message and a 421 an AuthorizationException. Other statuses
 * use the parsed error body, and every error status except 421 clears the cookie.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.data.gkmodels.GKProvider;
import com.garvelin.library.R;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.AuthorizationException;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class GKLoginWithTokenTask extends BaseTask<GKLoginWithTokenTask.Service> implements ServerTask<Void, Object> {

    private Context mContext;

    public GKLoginWithTokenTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
    }

    /**
     * Never returns null: when there is no error body, when reading or parsing it throws, or when
     * Gson returns null (as it does for empty text), the result is an empty JsonObject.
     */
    private static JsonObject parseErrorBody(Response<?> response) {
        try {
            if (response.errorBody() == null) {
                return new JsonObject();
            }
            JsonObject body = new Gson().fromJson(response.errorBody().string(), JsonObject.class);
            return body != null ? body : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    @Override
    public void execute(final ApiListener<Void> listener, Object... params) {
        // params must be exactly a GKProvider followed by a String email. A wrong count throws
        // before onPreExecute; wrong types throw ClassCastException at the casts below.
        if (params.length != 2) {
            throw new IllegalArgumentException("Expecting 2 params: GKProvider, String");
        }

        listener.onPreExecute();

        GKProvider provider = ((GKProvider) params[0]);

        String userEmail = (String) params[1];

        // Build our parent JSON object from the current user
        JsonObject parent = new JsonObject();
        parent.addProperty("email", userEmail);
        parent.add("deviceInformation", buildProductJson(mContext));

        // The token is computed from parent.toString(), so every body field must be added before
        // this line; anything added later is not reflected in the token.
        String garvelinAuthToken = getGarvelinAuthToken(parent.toString(), provider.getAuthToken());
        // An empty Cookie header is sent on this request.
        activeCall = service.login("", garvelinAuthToken, parent);
        ((Call<JsonObject>) activeCall).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    listener.onSuccess(null);
                } else {
                    int errorCode = response.code();

                    if (errorCode == 401) {
                        listener.onError(new Exception(mContext.getString(R.string.sync_error_incorrect_email_password)));
                    } else if (errorCode == 421) {
                        listener.onError(new AuthorizationException());
                        // Returning here skips the cookie clearing below, so 421 is the only error
                        // status that keeps the cookie.
                        return;
                    } else {
                        listener.onError(getErrorOrGeneric(mContext, parseErrorBody(response)));
                    }
                    // clear the cookie
                    AppPreferences.clearCookie(mContext);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failures pass the raw Throwable to the listener and leave the cookie
                // in place.
                listener.onError(t);
            }
        });
    }

    interface Service {
        String ENDPOINT = "kiosk/sign_in_patient_with_token";

        @POST(ENDPOINT)
        Call<JsonObject> login(@Header("Cookie") String cookie,
                               @Header("GarvelinAuthToken") String authToken,
                               @Body JsonObject parent);
    }
}
