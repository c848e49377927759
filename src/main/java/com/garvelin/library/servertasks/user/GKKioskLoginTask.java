/*
 * Signs a user in with email and password through a POST to "users/sign_in", sending device
 * information and the stored provider cookie. It reports "success" only when the returned userType
 * is patient. execute lowercases the email, builds
 * {"userLogin":{email,password},"deviceInformation":...} and enqueues the call. A 200 body is
 * judged by checkResponse; any other body is searched for an "error" string. Every non-success
 * outcome except an UnknownHostException passes through onResponseFinish, which clears the stored
 * provider cookie before calling onError.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.utilities.JsonUtility;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.UnknownHostException;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class GKKioskLoginTask extends BaseTask<GKKioskLoginTask.Service> implements ServerTask<String, Void> {

    private static final String USER_LOGIN_JSON_NAME = "userLogin";
    private static final String USER_TYPE = "userType";
    private static final String PATIENT = "patient";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private final String mEmail;
    private final String mPassword;
    protected final Context mContext;

    public GKKioskLoginTask(Context context, String email, String password) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
        mEmail = email;
        mPassword = password;
    }

    /**
     * Returns "success" or a user-facing message. Example: {"userLogin":{"userType":"Patient"}}
     * lowercases to "patient" and gives "success", while userType "provider" gives the generic
     * error. Valid JSON without userLogin or userType throws and ends in the catch with the
     * generic message. Text that is not valid JSON gets the incorrect email/password message only
     * if it contains the missing-password phrase.
     */
    private String checkResponse(final String response) {
        try {
            String responseFiltered = filterPersonalInfoFromJson(response);
            logger.v(Logging.Tags.NONE, "response: " + responseFiltered);
            if (JsonUtility.isJsonValid(response)) {
                JsonParser parser = new JsonParser();
                JsonElement rootElement = parser.parse(response);
                JsonObject rootObject = rootElement.getAsJsonObject();
                JsonObject userLoginObject = rootObject.get(USER_LOGIN_JSON_NAME).getAsJsonObject();
                JsonElement userTypeElement = userLoginObject.get(USER_TYPE);
                String userType = userTypeElement.getAsString();
                if (userType.toLowerCase(Locale.ROOT).equals(PATIENT)) {
                    return "success";
                }

                return mContext.getString(R.string.error_making_server_request);
            } else {
                logger.d(Logging.Tags.NONE, "Login error: " + responseFiltered);
                if (response.contains("param is missing or the value is empty: password")) {
                    return mContext.getString(R.string.sync_error_incorrect_email_password);
                }
                return mContext.getString(R.string.error_making_server_request);
            }
        } catch (Exception e) {
            logger.e(Logging.Tags.NONE, "GKKioskLoginTask error", e);
            return mContext.getString(R.string.error_making_server_request);
        }
    }
    /**
     * Unlike the enrollment task, there is no null check here, so the listener must be non-null.
     * On failure the cookie is cleared first, so onError handlers already see it removed.
     */
    private void onResponseFinish(final ApiListener listener, final String status) {
        if (status.equals("success")) {
            listener.onSuccess(status);
        }
        else {
            AppPreferences.clearCookie(mContext);
            listener.onError(new Exception(status));
        }
    }

    @Override
    public void execute(final ApiListener<String> listener, Void... params) {
        // Locale.ROOT keeps the lowercasing the same on every device locale, for example a Turkish
        // locale would otherwise change how "I" is lowercased. The password is sent unchanged.
        String email = mEmail.toLowerCase(Locale.ROOT);

        JsonObject userLoginObject = new JsonObject();
        userLoginObject.addProperty(EMAIL, email);
        userLoginObject.addProperty(PASSWORD, mPassword);

        JsonObject rootObject = new JsonObject();
        rootObject.add(USER_LOGIN_JSON_NAME, userLoginObject);
        rootObject.add("deviceInformation", buildProductJson(mContext));

        activeCall = service.login(AppPreferences.getProviderCookieKey(mContext), rootObject);

        ((Call<JsonElement>) activeCall).enqueue(new Callback<JsonElement>() {
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // An unresolvable host goes straight to the listener with the original throwable
                // and leaves the stored cookie in place. Other failures get the generic message
                // and clear the cookie through onResponseFinish.
                if (t instanceof UnknownHostException) {
                    listener.onError(t);
                } else {
                    String errorMessage = mContext.getString(R.string.error_making_server_request);
                    onResponseFinish(listener, errorMessage);
                }
            }

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                int responseCode = response.code();
                if (responseCode == 200) {
                    // The Gson tree is turned back into text because checkResponse validates and
                    // parses its input as a string.
                    String jsonResponse = response.body().toString();
                    // Check whether the user is a patient and notify the listener
                    onResponseFinish(listener, checkResponse(jsonResponse));
                } else {
                    String errorResponse = RetrofitUtil.readErrorBody(response);

                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement jsonElement = parser.parse(errorResponse);
                        if (jsonElement == null) {
                            String errorMessage = "";
                            onResponseFinish(listener, errorMessage);
                        } else {
                            // An element that is not a JSON object, or an object without "error",
                            // throws here and is handled by the generic catch below.
                            JsonObject jo = jsonElement.getAsJsonObject();
                            JsonElement errorFormat = jo.get("error");
                            String errorMessage = errorFormat.getAsString();
                            onResponseFinish(listener, errorMessage);
                        }

                    } catch (JsonSyntaxException e) {
                        logger.e(e.getMessage(), e);
                        logger.e(errorResponse, e);
                        onResponseFinish(listener, errorResponse);

                    } catch (Exception e) {
                        logger.e(e.getMessage());
                        logger.e(errorResponse);
                        String errorMessage = mContext.getString(R.string.error_making_server_request);
                        onResponseFinish(listener, errorMessage);
                    }
                }
            }
        });
    }

    /**
     * The login call sends the stored provider cookie as its Cookie header and the built JSON
     * object as its body.
     */
    interface Service {
        String KIOSK_LOGIN_URL = "users/sign_in";

        @POST(KIOSK_LOGIN_URL)
        Call<JsonElement> login(@Header("Cookie") String cookie,
                                @Body JsonObject jsonObject);
    }
}
