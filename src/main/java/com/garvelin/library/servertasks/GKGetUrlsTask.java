/*
 * Looks up the region URLs for a user, who is identified only by a SHA-256 hash of the normalized
 * email sent as the emailHash query parameter. The flow matches the country lookup. A
 * global-server Retrofit is built from the stored user and cookie provider. Under tests, a
 * MockCall is used, and it returns EU or US URLs depending on the email. A 404 or 503 while
 * mTryDefault is set goes to refreshCallWithDefaultServer. callDefaultTask clears the flag and
 * re-runs execute. On success, the object under "urls" is mapped to RegionUrls.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.data.models.RegionUrls;
import com.garvelin.library.mock.MockObjects;
import com.garvelin.library.utilities.JsonUtility;
import com.garvelin.localpersistence.DefaultCookieProvider;
import com.garvelin.localpersistence.mock.MockCall;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.retrofit2.FallbackBaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.EncryptionUtil;
import com.garvelin.util.MockUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Locale;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

/*
 * Retrieve the server URL for a user based on their email.
 */
public class GKGetUrlsTask extends FallbackBaseTask<GKGetUrlsTask.Service> implements ServerTask<RegionUrls, Void> {

    private Context mContext;
    /**
     * Hashed once in the constructor, so every execute, including the fallback re-run, sends the
     * same value.
     */
    private String mHashedEmail;

    private static final String URLS = "urls";
    private static final String EMAIL_HASH = "emailHash";
    private static final String ENDPOINT = "users/region";

    interface Service {
        @GET(ENDPOINT)
        Call<JsonElement> getUrls(@Query(EMAIL_HASH) String emailHash);
    }

    /**
     * Same pattern as the public constructor: that runs first, then mTryDefault is overwritten
     * with firstTry.
     */
    private GKGetUrlsTask(Context context, String email, boolean firstTry) {
        this(context, email);
        mTryDefault = firstTry;
    }

    public GKGetUrlsTask(Context context, String email) {
        super(context,
                RetrofitUtil.createGlobalServerRetrofit(context,
                        AppPreferences.getGKUser(context),
                        DefaultCookieProvider.INSTANCE),
                AppPreferences.getGKUser(context),
                DefaultCookieProvider.INSTANCE, Service.class);
        mHashedEmail = hashEmail(email);
        mContext = context;
    }

    private String hashEmail(String email) {
        return EncryptionUtil.sha256Hash(email.toLowerCase(Locale.ROOT).trim()).toLowerCase();
    }

    @Override
    public void execute(final ApiListener<RegionUrls> listener, Void... params) {
        listener.onPreExecute();

        if (MockUtil.isRunningTest()) {
            // The mock compares hashes rather than raw emails, which works because both sides pass
            // through hashEmail. The Germany login email yields the EU URLs, and any other email
            // yields the US ones.
            RegionUrls regionUrls = mHashedEmail.equals(hashEmail(MockObjects.getGermanyLoginEmail())) ?
                    MockObjects.getRegionUrlsMockObjectEu() : MockObjects.getRegionUrlsMockObjectUs();
            JsonObject jsonObject = new JsonObject();
            jsonObject.add(URLS, new Gson().toJsonTree(regionUrls));
            activeCall = MockCall.getOk(jsonObject);
        } else {
            activeCall = service.getUrls(mHashedEmail);
        }

        ((Call<JsonElement>) activeCall).enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    // Assumes a 200 body shaped like {"urls": {...}}; only the inner object is
                    // handed to Gson.
                    JsonObject urlJsonObject = response.body().getAsJsonObject();
                    JsonObject urlsObject = urlJsonObject.getAsJsonObject(URLS);
                    RegionUrls urls = new Gson().fromJson(urlsObject, RegionUrls.class);
                    listener.onSuccess(urls);
                } else if ((statusCode == 404 || statusCode == 503) && mTryDefault) {
                    // Not found or unavailable: retry the call against the default server.
                    refreshCallWithDefaultServer(listener);
                } else {
                    // Error bodies are handled in three ways: a JSON body goes to
                    // getErrorOrGeneric, non-JSON text becomes the exception message, and an empty
                    // body yields the generic error.
                    String errorBody = RetrofitUtil.readErrorBody(response);
                    if (!errorBody.isEmpty()) {
                        if (JsonUtility.isJsonValid(errorBody)) {
                            JsonObject errorJsonObject = new JsonParser().parse(errorBody).getAsJsonObject();
                            listener.onError(getErrorOrGeneric(mContext, errorJsonObject));
                        } else {
                            listener.onError(new Exception(errorBody));
                        }
                    } else {
                        listener.onError(ApiListener.getGenericError(mContext));
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Transport failures go to processOnFailure directly; only HTTP 404 and 503
                // responses can trigger the default-server retry.
                processOnFailure(t, listener);
            }
        });
    }

    @Override
    protected void callDefaultTask(ApiListener listener) {
        mTryDefault = false;
        // Run the request again; with mTryDefault = false there is no further fallback.
        execute(listener);
    }
}
