/*
 * Signs a user in by posting email, password and device information to the v2 sign-in endpoint,
 * and reduces the outcome to one text result for an ApiListener<String>. execute builds the body
 * and enqueues the call. The callback sends every path through onResponseFinish: network failure,
 * 200 response and error status alike. onResponseFinish treats the literal "success" as the only
 * success value; any other text clears the stored cookie and becomes the error message.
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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.UnknownHostException;
import java.util.Locale;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKLoginTask extends BaseTask<GKLoginTask.Service> {
    private static final String USER_LOGIN_JSON_NAME = "userLogin";
    private static final String FIRST_MOBILE_LOGIN_JSON_NAME = "firstMobileLogin";
    private static final String GK_LOGIN_LOCATION = "users/sign_in";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";

    protected final Context mContext;
    private final String mEmail;
    private final String mPassword;
    private final ApiListener<String> mLoginListener;

    public GKLoginTask(Context context, String pEmailAddress, String pPassword, ApiListener<String> pLoginListener) {
        // The Retrofit from createRetrofit goes to BaseTask with the Service interface, but
        // execute creates its own Retrofit and Service for its call.
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
        mEmail = pEmailAddress;
        mPassword = pPassword;
        mLoginListener = pLoginListener;
    }

    /**
     * Returns "success" when JsonUtility.isJsonValid accepts the raw body, otherwise the generic
     * request-error string. onResponseFinish compares against the same "success" literal, so the
     * two must stay in step. Logging uses the filtered copy, while the check reads the unfiltered
     * text.
     */
    private String checkResponse(String results) {
        try {
            String sanitizedResults = filterPersonalInfoFromJson(results);
            logger.v(Logging.Tags.SYNC, "response: " + sanitizedResults);

            if (!JsonUtility.isJsonValid(results)) {
                logger.d(Logging.Tags.SYNC, "Login error: " + sanitizedResults);
                return this.mContext.getString(R.string.error_making_server_request);
            }
            return "success";
        } catch (IllegalStateException e) {
            logger.e(Logging.Tags.SYNC, "GKLoginTask error", e);
        } catch (NullPointerException e) {
            logger.e(Logging.Tags.SYNC, "Null pointer exception while creating user", e);
        }

        return this.mContext.getString(R.string.error_making_server_request);
    }

    /**
     * Copies userLogin.firstMobileLogin into AppPreferences; if the userLogin object or the field
     * is absent, nothing is written and the stored flag keeps its old value.
     */
    private void getFirstMobileLoginField(JsonObject loginResponse) {
        JsonObject userLogin = loginResponse.getAsJsonObject(USER_LOGIN_JSON_NAME);
        if (userLogin != null) {
            JsonElement firstMobileLogin = userLogin.get(FIRST_MOBILE_LOGIN_JSON_NAME);
            if (firstMobileLogin != null) {
                AppPreferences.setFirstMobileLogin(mContext, firstMobileLogin.getAsBoolean());
            }
        }
    }

    public void execute() {
        mLoginListener.onPreExecute();

        // Convert email to all lowercase
        String email = mEmail.toLowerCase(Locale.ROOT);

        Retrofit retrofit = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, mContext);
        Service service = retrofit.create(Service.class);

        // The body sent is {"userLogin":{"email":...,"password":...},"deviceInformation":...}.
        JsonObject userLogin = new JsonObject();
        userLogin.addProperty(EMAIL, email);
        userLogin.addProperty(PASSWORD, mPassword);

        JsonObject parent = new JsonObject();
        parent.add(USER_LOGIN_JSON_NAME, userLogin);
        parent.add("deviceInformation", buildProductJson(mContext));

        Call<JsonElement> call = service.login(parent);
        call.enqueue(new Callback<JsonElement>() {
                         @Override
                         public void onFailure(Call<JsonElement> call, Throwable t) {
                             // A DNS failure (UnknownHostException) is reported as no internet
                             // connection and any other failure as the generic error; both clear
                             // the cookie through onResponseFinish.
                             if (t instanceof UnknownHostException) {
                                 onResponseFinish(mContext.getString(R.string.no_internet_connection_error_message));
                             } else {
                                 onResponseFinish(mContext.getString(R.string.error_making_server_request));
                             }
                         }

                         @Override
                         public void onResponse(Call<JsonElement> call, Response<JsonElement> response)  {
                             // Only exactly 200 counts; every other code, including other 2xx
                             // codes, goes to processResponseError.
                             if (response.code() == 200) {
                                 JsonElement responseElement = response.body();
                                 // The flag is stored before checkResponse runs, so it is written
                                 // even when checkResponse then reports an error.
                                 getFirstMobileLoginField(responseElement.getAsJsonObject());
                                 String result = checkResponse(responseElement.toString());
                                 onResponseFinish(result);

                             } else {
                                 processResponseError(response);
                             }
                         }
                     }
        );
    }


    /**
     * Any text other than "success", including "", clears the stored cookie first and then becomes
     * the message of the Exception passed to onError.
     */
    private void onResponseFinish(String result) {
        if (result.equals("success")) {
            mLoginListener.onSuccess(result);
        } else {

            AppPreferences.clearCookie(mContext);
            mLoginListener.onError(new Exception(result));
        }
    }

    /**
     * Maps an error body to the onError message. For example, {"error":"Invalid password"} yields
     * "Invalid password". Text that makes the parser throw JsonSyntaxException is passed on
     * verbatim. JSON that is not an object or has no "error" field throws and falls to the generic
     * message.
     */
    private void processResponseError(Response<JsonElement> response) {
        String errorBody = RetrofitUtil.readErrorBody(response);

        try {
            JsonParser parser = new JsonParser();
            JsonElement rootObj = parser.parse(errorBody);
            if (rootObj == null) {
                onResponseFinish("");
            } else {
                onResponseFinish(rootObj.getAsJsonObject().get("error").getAsString());
            }

            //response is not a json
        } catch (JsonSyntaxException e) {
            logger.e(e.getMessage());
            logger.e(errorBody);
            onResponseFinish(errorBody);
        } catch (Exception e) {
            logger.e(e.getMessage());
            logger.e(errorBody);
            onResponseFinish(mContext.getString(R.string.error_making_server_request));
        }
    }

    // RETROFIT SERVICE

    interface Service {
        /**
         * The leading slash makes Retrofit resolve the path from the host root, ignoring any path
         * in the base URL.
         */
        @POST("/api/v2/" + GK_LOGIN_LOCATION)
        Call<JsonElement> login(@Body JsonObject parent);
    }

}
