/*
 * Sends a password-reset request for one email and turns the reply into a success callback or an
 * error carrying the server's message when one can be read. execute lowercases the email, posts it
 * as {"email": ...} and enqueues the call. A 200 body goes through checkResponse and every other
 * status through error-body parsing, and both paths end in onResponseFinish. Transport failures
 * skip that path and reach the listener as a ConnectivityException.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.library.R;
import com.garvelin.library.utilities.JsonUtility;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Submits an email to the server to request a password reset, and reports success or the server's error message.
 *
 * Request Type:   [POST]
 * URL:            /api/v2/users/password.json
 */

public class GKResetPasswordTask extends BaseTask<GKResetPasswordTask.Service> {

    private static final String EMAIL = "email";
    private static final String GK_RESET_PASSWORD_LOCATION = "users/password.json";

    private final String mEmail;

    /**
     * May be null; each callback site checks it, so the request is still sent but nothing is
     * reported.
     */
    private final ApiListener<String> mResetPasswordListener;

    protected final Context context;

    public GKResetPasswordTask(final Context context, final String email, ApiListener<String> resetPasswordListener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.context = context;
        mEmail = email;
        mResetPasswordListener = resetPasswordListener;
    }

    /**
     * Returns the sentinel "success" when JsonUtility.isJsonValid accepts the body. It returns the
     * localized generic server error when the body is not accepted, or when an
     * IllegalStateException or NullPointerException is thrown while checking.
     */
    private String checkResponse(final String response) {
        String result;
        try {
            // Only the filterPersonalInfoFromJson copy is logged; the validity check below uses
            // the unfiltered response.
            final String debuggingResponse = filterPersonalInfoFromJson(response);
            logger.v(Logging.Tags.SYNC, "response: " + debuggingResponse);

            if(JsonUtility.isJsonValid(response)) {
                result = "success";
            } else {
                logger.d(Logging.Tags.SYNC, "Login error: " + response);

                result = context.getString(R.string.error_making_server_request);
            }
        } catch (IllegalStateException e) {
            logger.e(Logging.Tags.SYNC, "GKLoginTask error", e);

            result = context.getString(R.string.error_making_server_request);
        } catch (NullPointerException e) {
            logger.e(Logging.Tags.SYNC, "Null pointer exception while creating user", e);

            result = context.getString(R.string.error_making_server_request);
        }
        return result;
    }

    /**
     * Only the exact string "success" counts as success; any other result, such as a server
     * message, becomes the message of the Exception given to onError.
     */
    private void onResponseFinish(final String result) {
        if(mResetPasswordListener != null) {
            if (result.equals("success")) {
                mResetPasswordListener.onSuccess("Success");
            } else {
                mResetPasswordListener.onError(new Exception(result));
            }
        }
    }

    public void execute() {
        if (mResetPasswordListener != null)
        {
            mResetPasswordListener.onPreExecute();
        }
        //Transform the email to an accepted email format, LowerCase
        final String lowerCaseEmail = mEmail.toLowerCase(Locale.ROOT);
        Service service = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context)
                .create(Service.class);

        final JsonObject requestBody = new JsonObject();
        requestBody.addProperty(EMAIL, lowerCaseEmail);
        Call<JsonElement> call = service.post(requestBody);

        call.enqueue(new Callback<JsonElement>() {

            @Override
            public void onFailure(Call<JsonElement> call, Throwable e) {
                if (mResetPasswordListener != null) { mResetPasswordListener.onError(new ConnectivityException(e)); }
            }

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                final int responseCode = response.code();
                // Only 200 is checked as a reply; every other status, including other 2xx codes,
                // is read as an error body.
                switch (responseCode) {
                    case 200:
                        final String responseBody = response.body().toString();
                        onResponseFinish(checkResponse(responseBody));
                        break;
                    default:
                        String errorResponse = RetrofitUtil.INSTANCE.readErrorBody(response);
                        JsonObject jsonObject;
                        try {
                            // A body that fails to parse or is not a JSON object yields the
                            // generic error, and the break skips the key lookups below.
                            jsonObject = new JsonParser().parse(errorResponse).getAsJsonObject();
                        } catch (JsonParseException | IllegalStateException e) {
                            onResponseFinish(context.getString(R.string.error_making_server_request));
                            break;
                        }

                        // A top-level "error" wins over "errors", and its string value becomes the
                        // message. "errors" is passed on as raw JSON text, so
                        // {"errors":{"email":["invalid"]}} gives the message
                        // {"email":["invalid"]}; with neither key the message is "Unknown".
                        JsonElement err = jsonObject.get("error");
                        JsonElement errs = jsonObject.get("errors");
                        String resultErrorMessage;

                        if(err != null){
                            resultErrorMessage = err.getAsString();
                            onResponseFinish(resultErrorMessage);
                        }else if(errs != null){
                            resultErrorMessage = errs.toString();
                            onResponseFinish(resultErrorMessage);
                        }else{
                            onResponseFinish("Unknown");
                        }
                        break;
                }
            }

        });
    }

    interface Service {
        /**
         * The leading slash makes Retrofit resolve this path from the host root rather than under
         * the base URL's path.
         */
        @POST("/api/v2/" + GK_RESET_PASSWORD_LOCATION)
        Call<JsonElement> post(@Body JsonObject requestBody);
    }

}
