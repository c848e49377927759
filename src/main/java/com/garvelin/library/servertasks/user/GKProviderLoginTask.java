/*
 * Signs a provider in and hands the listener a GKProvider. execute posts userLogin and device
 * information with the stored provider cookie, and saves Set-Cookie when no cookie is stored yet.
 * Bodies from 200 and 401 responses go to checkResponse, which returns either a GKProvider or an
 * error String. onResponseFinish branches on that type: a GKProvider goes to onSuccess, and a
 * String clears the cookie and goes to onError.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.data.gkmodels.GKProvider;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.library.R;
import com.garvelin.library.utilities.JsonUtility;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;
import com.google.gson.Gson;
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
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Signs a provider in. On success the result is the user's providerGroupSite as a GKProvider, with
 * the user's email and garvelinCode copied onto it.
 */
public class GKProviderLoginTask
        extends BaseTask<GKProviderLoginTask.Service>
        implements ServerTask<GKProvider, Void> {

    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String USER_LOGIN_JSON_NAME = "userLogin";
    private static final String ERROR = "error";

    private final Context mContext;
    private final String mEmail;
    private final String mPassword;

    public GKProviderLoginTask(Context applicationContext,
                               String emailAddress,
                               String password) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, applicationContext), Service.class);
        mContext = applicationContext;
        mEmail = emailAddress;
        mPassword = password;
    }

    /**
     * When JsonUtility.isJsonValid rejects the text, the "error" field is returned;
     * {"error":"Invalid email or password"}, for example, gives that text. Otherwise userLogin is
     * mapped through GKUserGson. Any exception on either path, such as a missing userLogin or
     * providerGroupSite, is logged and yields the generic request-error string.
     */
    private Object checkResponse(String results) {
        try {
            String sanitizedResults = filterPersonalInfoFromJson(results);
            logger.v(Logging.Tags.NONE, "response: " + sanitizedResults);

            if (!JsonUtility.isJsonValid(results)) {
                logger.d(Logging.Tags.NONE, "Login error: " + sanitizedResults);
                JsonParser parser = new JsonParser();
                // getAsJsonObject will throw the exception if the json is not valid
                JsonElement rootObj = parser.parse(results).getAsJsonObject().get(ERROR);
                return rootObj.getAsString();
            }

            // Parse out the JSON
            JsonElement rootObj = new JsonParser().parse(results).getAsJsonObject().get(USER_LOGIN_JSON_NAME).getAsJsonObject();

            Gson gson = new Gson();
            GKUser.GKUserGson userResponse = gson.fromJson(rootObj, GKUser.GKUserGson.class);

            // The GKProvider that Gson built for the nested providerGroupSite is returned, mutated
            // in place with the user's fields.
            GKProvider provider = userResponse.providerGroupSite;

            provider.email = userResponse.email;
            provider.garvelinCode = userResponse.garvelinCode;

            return provider;

        } catch (Exception e) {
            logger.e(Logging.Tags.NONE, "GKProviderLoginTask error", e);
        }

        return mContext.getString(R.string.error_making_server_request);
    }

    /**
     * The listener is raw, so the GKProvider reaches onSuccess unchecked. Any other result is cast
     * to String, and the cookie is cleared before onError is called.
     */
    private void onResponseFinish(ApiListener listener, Object result) {
        // If we're here, then there wasn't an error, and we took the data and parsed it nicely.
        if (result instanceof GKProvider) {
            listener.onSuccess(result);
        }

        // If we're here, then there was a server error, and our result shows it.
        else {
            AppPreferences.clearCookie(mContext);
            listener.onError(new Exception((String) result));
        }
    }

    @Override
    public void execute(final ApiListener<GKProvider> listener, Void... params) {
        // Locale.ROOT keeps the lowercasing independent of device language.
        String email = mEmail.toLowerCase(Locale.ROOT);

        JsonObject userLogin = new JsonObject();
        userLogin.addProperty(EMAIL, email);
        userLogin.addProperty(PASSWORD, mPassword);

        JsonObject parent = new JsonObject();
        parent.add(USER_LOGIN_JSON_NAME, userLogin);
        parent.add("deviceInformation", buildProductJson(mContext));
        // On a first login the stored cookie may be null; Retrofit leaves out a @Header whose
        // value is null.
        activeCall = service.login(AppPreferences.getProviderCookieKey(mContext), parent);
        ((Call<JsonElement>) activeCall).enqueue(new Callback<JsonElement>() {
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // An UnknownHostException reaches onError as the raw Throwable without clearing
                // the cookie; other failures take the generic message through onResponseFinish,
                // which clears it.
                if (t instanceof UnknownHostException) {
                    listener.onError(t);
                } else {
                    onResponseFinish(listener, mContext.getString(R.string.error_making_server_request));
                }
            }

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response)  {
                int responseCode = response.code();
                if (responseCode  == 200) {
                    // set the session cookie
                    if (AppPreferences.getProviderCookieKey(mContext) == null) {
                        String cookie = response.headers().get("Set-Cookie");
                        AppPreferences.setProviderCookieKey(mContext, cookie);
                    }

                    JsonElement responseElement = response.body();
                    String resultString = responseElement.toString();
                    Object result = checkResponse(resultString);
                    onResponseFinish(listener, result);

                } else {
                    String errorBody = RetrofitUtil.readErrorBody(response);
                    // A 401 body goes through checkResponse to extract its message instead of the
                    // general error-body handling below.
                    if (responseCode == 401) {
                        Object result = checkResponse(errorBody);
                        onResponseFinish(listener, result);
                        return;
                    }
                    try {
                        JsonParser parser = new JsonParser();
                        // For codes other than 200 and 401, an "error" field string becomes the
                        // message, and text that makes the parser throw JsonSyntaxException is
                        // passed on verbatim. JSON that is not an object or has no "error" field
                        // reaches the last catch and the generic message.
                        JsonElement rootObj = parser.parse(errorBody);
                        if (rootObj == null) {
                            onResponseFinish(listener, "");
                        } else {
                            onResponseFinish(listener, rootObj.getAsJsonObject().get(ERROR).getAsString());
                        }

                        //response is not a json response
                    } catch (JsonSyntaxException e) {
                        logger.e(e.getMessage(), e);
                        logger.e(errorBody, e);
                        onResponseFinish(listener, errorBody);
                    } catch (Exception e) {
                        logger.e(e.getMessage(), e);
                        logger.e(errorBody, e);
                        onResponseFinish(listener, mContext.getString(R.string.error_making_server_request));
                    }
                }
            }
        });
    }

    // RETROFIT SERVICE
    interface Service {
        /**
         * Without a leading slash this path resolves relative to the base URL, unlike the /api/v2/
         * paths used for sign-in and sign-out elsewhere.
         */
        String GK_LOGIN = "users/sign_in";

        @POST(GK_LOGIN)
        Call<JsonElement> login(@Header("Cookie") String cookie, @Body JsonObject parent);
    }
}
