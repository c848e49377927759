/*
 * Downloads adherence cards changed since the last sync and hands them to an ApiListener as
 * GKAdherenceCard objects. execute() appends a stored last-update value from GetParamManager to
 * the query string and enqueues a GET. On status 200 the callback turns the JsonObject body back
 * into text and parses it with Gson into a wrapper. onResponseFinish then converts the wrapper's
 * adherenceCards array element by element. A non-200 status or a missing array leads to onError
 * with a localized message, and transport failures lead to onError wrapped in
 * ConnectivityException.
 */
package com.garvelin.library.servertasks.reminders;

import android.content.Context;

import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.serversync.GetParamManager;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class GKGetAdherenceCardsTask extends BaseTask<GKGetAdherenceCardsTask.Service> {

    /**
     * The constant already ends with the query key and '=', so execute() only has to append the
     * value.
     */
    private static final String GK_ADHERENCE_CARDS_LOCATION = "adherence_cards?lastReceivedObjectModificationTime=";
    private static final String LROMT_GET_PARAM = "lastReceivedObjectModificationTime=";

    protected final Context context;
    private final ApiListener<GKAdherenceCard[]> mApiListener;

    interface Service {
        @GET("")
        Call<JsonObject> get(
                @Url String url);
    }

    public GKGetAdherenceCardsTask(Context context, ApiListener<GKAdherenceCard[]> listener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.context = context;
        mApiListener = listener;
    }

    /**
     * Lines are concatenated with no separator, so line breaks are dropped. The stream is closed
     * after reading, and a null stream returns null.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        String result = "";
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String inputStr;
        while ((inputStr = bufferedReader.readLine()) != null)
            result += inputStr;

        inputStream.close();

        return result;
    }

    /**
     * A null array becomes an error. That happens on a non-200 status or when the body has no
     * adherenceCards key. An empty array gives onSuccess with a zero-length result. Each element
     * is wrapped in a new GKAdherenceCard at the same index.
     */
    private void onResponseFinish(GKAdherenceCard.GKAdherenceCardGson[] gsons) {
        if (gsons == null) {
            mApiListener.onError(new Exception(context.getResources().getString(com.garvelin.library.R.string.error_getting_reminders)));
            return;
        }

        GKAdherenceCard[] adherenceCards = new GKAdherenceCard[gsons.length];
        for (int i = 0; i < gsons.length; ++i) {
            GKAdherenceCard adherenceCard = new GKAdherenceCard(gsons[i]);
            adherenceCards[i] = adherenceCard;
        }

        mApiListener.onSuccess(adherenceCards);
    }

    public void execute() {
        mApiListener.onPreExecute();

        String url = "/api/v2/" + GK_ADHERENCE_CARDS_LOCATION;
        // The value is appended as is, without encoding. For example, a stored value of 123 gives
        // /api/v2/adherence_cards?lastReceivedObjectModificationTime=123.
        String nextSync = GetParamManager.lastUpdatedAt().getAsString(context, GKReminder.class);
        url += nextSync;

        Retrofit retrofit = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context);
        Service service = retrofit.create(GKGetAdherenceCardsTask.Service.class);
        Call<JsonObject> call = service.get(url);

        call.enqueue(new Callback<JsonObject>() {

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                mApiListener.onError(new ConnectivityException(t));
                logger.e(Logging.Tags.NONE, "Null pointer exception while deleting", t);
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                String result = null;
                int status = response.code();
                if (status != 200) {
                    logger.e(Logging.Tags.SYNC, "HTTP GET returned " + status);
                    onResponseFinish(null);
                } else {
                    try {
                        // Re-serializing the parsed JsonObject gives text that is both logged and
                        // then parsed into the typed wrapper. A null body throws here, and the
                        // catch leaves result null.
                        result = response.body().toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // In this task a null result ends the callback without calling the listener,
                    // so neither onSuccess nor onError follows onPreExecute.
                    if(result == null) {
                        return;
                    }

                    logger.d("GKGetAdherenceCardsTask result: " + result);

                    Gson gson = new Gson();
                    // Gson leaves adherenceCards null when the key is absent, and onResponseFinish
                    // reports that as an error.
                    GKGetAdherenceCardsResponse getResponse = gson.fromJson(result, GKGetAdherenceCardsResponse.class);

                    onResponseFinish(getResponse.adherenceCards);
                }

            }
        });
    }

    /**
     * Only the adherenceCards key of the response object is mapped; Gson ignores any other keys.
     */
    private static class GKGetAdherenceCardsResponse {
        @SerializedName("adherenceCards")
        public GKAdherenceCard.GKAdherenceCardGson[] adherenceCards;
    }
}
