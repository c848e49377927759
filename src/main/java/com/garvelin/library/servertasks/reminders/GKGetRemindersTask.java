/*
 * Downloads reminders changed since the last sync and delivers them to an ApiListener as
 * GKReminder objects. execute() builds a GET path ending in the stored last-update value, then
 * enqueues it. On status 200 the callback converts the JsonObject body to text and parses it with
 * Gson into a wrapper. onResponseFinish then converts each element of the wrapper's reminders
 * array. Every failure path reaches the listener: a non-200 status, an unreadable body or a
 * missing array goes through onResponseFinish(null) to onError, and transport failures go to
 * onError as ConnectivityException.
 */
package com.garvelin.library.servertasks.reminders;

import android.content.Context;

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

public class GKGetRemindersTask extends BaseTask<GKGetRemindersTask.Service> {

    /**
     * The constant ends with the query key and '=', so only the sync value needs to be appended.
     */
    private static final String GK_REMINDERS_LOCATION = "reminders?lastReceivedObjectModificationTime=";
    private static final String LROMT_GET_PARAM = "lastReceivedObjectModificationTime=";

    protected final Context context;
    private final ApiListener<GKReminder[]> mApiListener;

    interface Service {
        @GET("")
        Call<JsonObject> get(
                @Url String url);
    }

    public GKGetRemindersTask(Context context, ApiListener<GKReminder[]> listener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.context = context;
        mApiListener = listener;
    }

    /**
     * Concatenates lines without separators, so line breaks are lost. It closes the stream and
     * returns null for a null stream.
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
     * A null array yields onError with the localized reminders error text. A non-null array, even
     * an empty one, yields onSuccess with one GKReminder per element in the same order.
     */
    private void onResponseFinish(GKReminder.GKReminderGson[] gsons) {
        if (gsons == null) {
            mApiListener.onError(new Exception(context.getResources().getString(com.garvelin.library.R.string.error_getting_reminders)));
            return;
        }

        GKReminder[] reminders = new GKReminder[gsons.length];
        for (int i = 0; i < gsons.length; ++i) {
            GKReminder reminder = new GKReminder(gsons[i]);
            reminders[i] = reminder;
        }

        mApiListener.onSuccess(reminders);
    }

    public void execute() {
        mApiListener.onPreExecute();

        String url = "/api/v2/" + GK_REMINDERS_LOCATION;
        // The stored value goes straight into the query without encoding. A value of 123 gives
        // /api/v2/reminders?lastReceivedObjectModificationTime=123.
        String nextSync = GetParamManager.lastUpdatedAt().getAsString(context, GKReminder.class);
        url += nextSync;

        Retrofit retrofit = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context);
        Service service = retrofit.create(Service.class);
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
                    logger.e(Logging.Tags.SYNC, "Reminders HTTP GET returned " + status);
                    onResponseFinish(null);
                } else {
                    try {
                        // A null body throws here. The catch swallows the exception and leaves
                        // result null, which the next check handles.
                        result = response.body().toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reporting null here ensures the listener hears about an unreadable body
                    // instead of being left after onPreExecute.
                    if(result == null) {
                        onResponseFinish(null);
                        return;
                    }

                    logger.d("GKGetRemindersTask result: " + result);

                    Gson gson = new Gson();
                    // If the body has no reminders key, Gson leaves the field null and
                    // onResponseFinish turns it into an error.
                    GKGetRemindersResponse getResponse = gson.fromJson(result, GKGetRemindersResponse.class);

                    onResponseFinish(getResponse.reminders);
                }
            }
        });
    }

    /**
     * Gson maps only the reminders key of the response object and ignores the rest.
     */
    private static class GKGetRemindersResponse {
        @SerializedName("reminders")
        public GKReminder.GKReminderGson[] reminders;
    }
}
