/*
 * Deletes one reminder on the server with an HTTP DELETE to a path built from its guid. execute()
 * enqueues the call, and the callback reduces the HTTP status to "success" or null.
 * onResponseFinish maps that string to onSuccess or onError on the listener, and network failures
 * are reported directly as a ConnectivityException.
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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.Url;

class GKDeleteReminderTask extends BaseTask<GKDeleteReminderTask.Service> {

    private static final String URL_FORMAT = "reminders/%s";

    protected final Context context;
    private final GKReminder mReminder;
    private final ApiListener<String> mListener;

    interface Service {
        @DELETE("")
        Call<Void> delete(
                @Url String url);
    }

    public GKDeleteReminderTask(Context context, GKReminder reminder, ApiListener<String> listener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.context = context;
        mReminder = reminder;
        mListener = listener;
    }

    private void onResponseFinish(String result) {
        // A null or non-"success" result becomes an Exception carrying that string (null here) as
        // its message.
        if (result == null || !result.equals("success")) {
            mListener.onError(new Exception(result));
        } else {
            mListener.onSuccess(result);
        }
    }

    public void execute() {
        mListener.onPreExecute();

        // A guid of abc yields /api/v2/reminders/abc. The leading slash makes Retrofit resolve it
        // from the host root.
        String url = "/api/v2/" + String.format(URL_FORMAT, mReminder.guid);

        Service service = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context).create(GKDeleteReminderTask.Service.class);
        Call<Void> call = service.delete(url);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                int status = response.code();
                // Any status other than exactly 200, including other 2xx codes, is treated as
                // failure.
                if (status != 200) {
                    logger.e(Logging.Tags.SYNC, "Reminders HTTP DELETE returned " + status);
                    onResponseFinish(null);
                } else {
                    onResponseFinish("success");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                mListener.onError(new ConnectivityException(t));
                logger.e(Logging.Tags.NONE, "Null pointer exception while deleting", t);
            }
        });
    }
}
