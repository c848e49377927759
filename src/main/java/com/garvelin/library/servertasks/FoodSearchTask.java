/*
 * Runs one food search, for the query given at construction, against the Retrofit instance the
 * caller supplies. execute sends the API key, the user's code and the app version as headers and
 * the query and a UTF-8 URL-encoded locale as query parameters, then reports the parsed
 * FoodSearchResult or an error to the listener.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.data.models.DeviceInformation;
import com.garvelin.data.models.food.FoodSearchResult;
import com.garvelin.i18n.LocaleUtility;
import com.garvelin.library.utilities.ApiKeyUtility;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public class FoodSearchTask extends BaseTask<FoodSearchTask.Service> implements ServerTask<FoodSearchResult, Void> {
    private static final String ENDPOINT = "/search";
    private String mQuery;
    private Context mContext;

    /**
     * Unlike the other tasks here, the Retrofit client, and so the base URL, come from the caller.
     */
    public FoodSearchTask(Retrofit retrofit, Context context, String query) {
        super(retrofit, Service.class);
        mQuery = query;
        mContext = context;
    }
    
    @Override
    public void execute(final ApiListener<FoodSearchResult> listener, Void ... params) {

        if (listener != null) {
            listener.onPreExecute();
        }

        try {
            // Collected on every execute, so the version header reflects the running app.
            DeviceInformation deviceInformation = DeviceInformation.collect(mContext);
            // AppPreferences.getGKUser must return a user here, since its garvelinCode is read
            // directly.
            activeCall = service.get(ApiKeyUtility.getNutritionixApiKey(), AppPreferences.getGKUser(mContext).garvelinCode,
                    deviceInformation.applicationVersion, mQuery,
                    URLEncoder.encode(LocaleUtility.getLocaleForFoodSearchQuery(), "UTF-8"));
            ((Call<FoodSearchResult>) activeCall).enqueue(new Callback<FoodSearchResult>() {
                
                @Override
                public void onFailure(Call<FoodSearchResult> call, Throwable t) {
                    if (listener != null) {
                        listener.onError(t);
                    }
                }
    
                @Override
                public void onResponse(Call<FoodSearchResult> call, Response<FoodSearchResult> response) {
                    if (listener == null) {
                        return;
                    }
    
                    // Any 2xx response passes the body on; other codes become an exception built
                    // from the error body.
                    if (response.isSuccessful()) {
                        listener.onSuccess(response.body());
                    } else {
                        listener.onError(RetrofitUtil.getExceptionFromErrorBody(response));
                    }
                }
            });
        } catch (UnsupportedEncodingException exception) {
            logger.e(exception.getMessage());
        }
    }

    interface Service {
        /**
         * ENDPOINT starts with a slash, so it is resolved from the host root of the base URL.
         */
        @GET(ENDPOINT)
        Call<FoodSearchResult> get(@Header("x-garvelin-foods-api-key") String apiKey,
                                   @Header("x-garvelin-code") String garvelinCode,
                                   @Header("x-garvelin-app-version") String applicationVersion,
                                   @Query("query") String query,
                                   @Query("locale") String locale);
    }
}
