/*
 * Creates one reminder on the server with a POST to /api/v2/reminders. The body is {"reminder":
 * ...}, built from the reminder's own JSON element. execute() calls onPreExecute and builds the
 * body. It then either reports success directly when tests are running or enqueues the call.
 * BaseTask.checkStatusCode reduces the response to a string, and onResponseFinish compares it with
 * "success". A null listener is tolerated on every path.
 */
package com.garvelin.library.servertasks.reminders;

import android.content.Context;

import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKPostReminderTask extends BaseTask<GKPostReminderTask.Service> {

    private final static String ENDPOINT_REMINDERS = "reminders";

    protected final Context context;
    private final GKReminder mReminder;
    private final ApiListener<String> mApiListener;

    interface Service {
        /**
         * The path starts with a slash, so Retrofit resolves it from the host root instead of
         * appending it to the base URL path.
         */
        @POST("/api/v2/" + ENDPOINT_REMINDERS)
        Call<Void> post(
                @Body JsonObject object);
    }

    public GKPostReminderTask(Context context, GKReminder reminder, ApiListener<String> apiListener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.context = context;
        mReminder = reminder;
        mApiListener = apiListener;
    }

    private void onResponseFinish(String result) {
        if (mApiListener != null) {
            // A null result becomes the localized generic request error, and any other
            // non-"success" string is used as the message unchanged. Success delivers null, not
            // the string.
            if (result == null || !result.equals("success")) {
                mApiListener.onError(new Exception(result == null ?
                        context.getResources().getString(com.garvelin.library.R.string.error_making_server_request) :
                        result));
            } else {
                mApiListener.onSuccess(null);
            }
        }
    }

    public void execute(){
        if (mApiListener != null) mApiListener.onPreExecute();

        Service service = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context).create(GKPostReminderTask.Service.class);
        JsonObject jObject = new JsonObject();
        // The reminder's JSON is nested under a single reminder key, giving a body like
        // {"reminder": {...}}.
        jObject.add("reminder", mReminder.getJsonElement(context));
        Call<Void> call = service.post(jObject);

        // Under tests nothing is sent, and success reaches the listener before execute() returns.
        if (MockUtil.isRunningTest()) {
            onResponseFinish("success");
        } else {
            call.enqueue(new Callback<Void>() {
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (mApiListener != null) {
                        mApiListener.onError(new ConnectivityException(t));
                    }
                    logger.e(Logging.Tags.NONE, "Null pointer exception while deleting", t);
                }

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // The string returned by checkStatusCode decides the outcome; only "success"
                    // reaches onSuccess.
                    onResponseFinish(checkStatusCode(response));
                }
            });
        }
    }
}
