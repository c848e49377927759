/*
 * Fetches the provider group sites from pro_connect and converts the "providerGroupSites" array
 * into a list. It stores that list in AppPreferences and then hands it to the listener. execute
 * keeps the call in activeCall and enqueues it. The response callback checks the status first,
 * then the body, and only then parses. Transport failures go to onError, and non-200 statuses go
 * to onGenericError.
 */
package com.garvelin.library.servertasks.proconnect;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvelin.data.models.ProviderGroupSite;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import app.preferences.AppPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.GET;

public class GKGetProviderGroupSitesTask extends BaseTask<GKGetProviderGroupSitesTask.Service> implements ServerTask<List<ProviderGroupSite>, Void> {
    private Context mContext;
    /**
     * Key of the JSON array inside the response object that holds the site entries.
     */
    private static final String PROVIDER_GROUP_SITES = "providerGroupSites";

    public GKGetProviderGroupSitesTask(@NonNull Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
    }

    @Override
    public void execute(@Nullable final ApiListener<List<ProviderGroupSite>> listener, @Nullable Void... params) {
        if (listener != null) {
            listener.onPreExecute();
        }

        // The call is kept in the inherited activeCall field, and the cast on the next statement
        // restores its JsonObject type for enqueue.
        activeCall = service.get();

        ((Call<JsonObject>) activeCall).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, retrofit2.Response<JsonObject> response) {
                int responseCode = response.code();
                // Any status other than 200, including other 2xx codes, is reported as a generic
                // error.
                if (responseCode != 200) {
                    logger.e(Logging.Tags.SYNC, "API call failed with status code: " + responseCode);
                    if (listener != null) {
                        listener.onGenericError(mContext);
                    }
                    return;
                }

                // A null body is only logged, together with the server's "error" text when an
                // error body is present.
                if (response.body() == null) {
                    logger.e("Error getting PGS");
                    if (response.errorBody() != null) {
                        try {
                            String json = response.errorBody().string();
                            // Expects an object with a string "error" field, so {"error":"bad
                            // token"} logs "bad token".
                            String errorMessage = new JsonParser().parse(json).getAsJsonObject().get("error").getAsString();
                            if (errorMessage != null) {
                                logger.e(errorMessage);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }

                final JsonArray responseArray = response.body().getAsJsonArray(PROVIDER_GROUP_SITES);
                // Gson maps each array element to a ProviderGroupSite, and Arrays.asList wraps the
                // resulting array in a fixed-size list.
                final List<ProviderGroupSite> sites = Arrays.asList(new Gson().fromJson(responseArray, ProviderGroupSite[].class));

                // The sites are saved before the listener is notified, so a listener that reads
                // AppPreferences in onSuccess sees the new list.
                AppPreferences.setProviderGroupSites(mContext, sites);

                if (listener != null) {
                    listener.onSuccess(sites);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                logger.e("Error getting PGS", t);
                if (listener != null) {
                    listener.onError(t);
                }
            }
        });
    }

    interface Service {
        /**
         * This path is relative to the base URL from createRetrofit. GKProConnectTask posts to the
         * same path.
         */
        @GET("pro_connect")
        Call<JsonObject> get();
    }
}
