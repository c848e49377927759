/*
 * Fetches the country list, keeps only entries whose isCountrySupported is true, sorts them by
 * name, and hands the list to the listener. The request goes to a global-server Retrofit built
 * from the stored user and the default cookie provider. Under tests, a MockCall replaces it with
 * canned countries wrapped under the same "countries" key, so the response code path is identical.
 * A 404 or 503 while mTryDefault is set goes to refreshCallWithDefaultServer. callDefaultTask
 * clears the flag and re-runs execute, so that re-run cannot fall back again.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.data.models.Country;
import com.garvelin.library.mock.MockObjects;
import com.garvelin.library.utilities.JsonUtility;
import com.garvelin.localpersistence.DefaultCookieProvider;
import com.garvelin.localpersistence.mock.MockCall;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.retrofit2.FallbackBaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.MockUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

import com.annimon.stream.Stream;

/*
 * Retrieves the list of supported countries from the global server.
 */
public class GKGetCountriesTask extends FallbackBaseTask<GKGetCountriesTask.Service> implements ServerTask<List<Country>, Void> {

    private Context mContext;

    /**
     * The single key used both to build the mock body and to read the real response, which keeps
     * the two shapes in step.
     */
    private static final String COUNTRIES = "countries";

    interface Service {
        @GET("countries")
        Call<JsonElement> getCountries();
    }

    /**
     * Runs the public constructor first and then overwrites mTryDefault, so passing false yields a
     * task that skips the default-server fallback.
     */
    private GKGetCountriesTask(Context context, boolean firstTry) {
        this(context);
        mTryDefault = firstTry;
    }

    public GKGetCountriesTask(Context context) {
        super(context,
                RetrofitUtil.createGlobalServerRetrofit(context,
                        AppPreferences.getGKUser(context),
                        DefaultCookieProvider.INSTANCE),
                AppPreferences.getGKUser(context),
                DefaultCookieProvider.INSTANCE, Service.class);
        mContext = context;
    }

    @Override
    public void execute(final ApiListener<List<Country>> listener, Void... params) {
        listener.onPreExecute();

        if (MockUtil.isRunningTest()) {
            JsonObject jsonObject = new JsonObject();
            // The mock list is serialized with Gson into the same JSON shape the server returns,
            // so the parsing below is exercised under tests too.
            jsonObject.add(COUNTRIES, new Gson().toJsonTree(MockObjects.getCountriesMockObject()));
            activeCall = MockCall.getOk(jsonObject);
        } else {
            activeCall = service.getCountries();
        }

        ((Call<JsonElement>) activeCall).enqueue(new Callback<JsonElement>() {

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                int statusCode = response.code();
                if (statusCode == 200) {
                    // Assumes a 200 body shaped like {"countries": [...]}; Gson then maps each
                    // array element to a Country.
                    final JsonArray countriesList = response.body().getAsJsonObject().getAsJsonArray(COUNTRIES);

                    final List<Country> countries = Stream.of(Arrays.asList(new Gson().fromJson(countriesList, Country[].class)))
                            .filter(country -> country.isCountrySupported())
                            .toList();

                    // Sort countries by the alphabetical order of their names.
                    Collections.sort(countries, (country1, country2) -> country1.name.compareTo(country2.name));

                    listener.onSuccess(countries);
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
                // Transport failures such as no connection go to processOnFailure whatever the
                // value of mTryDefault; only HTTP 404 and 503 responses trigger the fallback.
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
