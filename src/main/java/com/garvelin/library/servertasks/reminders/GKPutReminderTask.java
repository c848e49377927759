/*
 * Updates one reminder on the server with an HTTP PUT to a URL built from its guid, and reports
 * through an ApiListener. execute calls onPreExecute, wraps the reminder's JSON under a "reminder"
 * key and enqueues the call. The response callback maps 204 to "success" and every other status to
 * null before onResponseFinish picks the listener method, while transport failures go straight to
 * onError.
 */
package com.garvelin.library.servertasks.reminders;

import android.content.Context;

import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public class GKPutReminderTask extends BaseTask<GKPutReminderTask.Service> {
    /**
     * Filled with the reminder's guid. A guid "abc" gives the URL "/api/v2/reminders/abc".
     */
    private static final String URL_FORMAT = "reminders/%s";
    private final GKReminder mReminder;
    protected final Context context;
    private final ApiListener<String> mListener;

    interface Service {
        @PUT
        Call<String> put(@Url String url, @Body JsonObject putReminder);
    }

    public GKPutReminderTask(Context context, GKReminder remindersModel, ApiListener<String> listener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.context = context;
        mReminder = remindersModel;
        mListener = listener;
    }

    /**
     * Non-204 responses arrive here as null, so the Exception passed to onError carries no
     * message.
     */
    private void onResponseFinish(String result) {
        if (result != null && result.equals("success")){
            mListener.onSuccess(result);
        } else {
            mListener.onError(new Exception(result));
        }
    }

    public void execute() {
        mListener.onPreExecute();

        String url = "/api/v2/" + String.format(URL_FORMAT, mReminder.guid);
        JsonObject reminder = new JsonObject();
        // The body has the shape {"reminder": ...}, holding the element returned by
        // getJsonElement(context).
        reminder.add("reminder", mReminder.getJsonElement(context));
        Call<String> call = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context).create(Service.class).put(
                url, reminder);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                int code = response.code();
                if (code == 204) {
                    onResponseFinish("success");
                } else {
                    onResponseFinish(null);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // I/O failures skip onResponseFinish and are wrapped in a ConnectivityException.
                mListener.onError(new ConnectivityException(t));
                logger.e(Logging.Tags.NONE, "Null pointer exception while deleting", t);
            }
        });
    }
}
