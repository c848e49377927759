/*
 * Tells the server that the application has been upgraded by POSTing device information that is
 * collected when the task is constructed. The outcome is reduced to a string for onResponseFinish:
 * "success" for any 2xx code, otherwise the text of the error body. Under tests, when a listener
 * is given, success is reported at once and no request is made.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.data.models.DeviceInformation;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKPostApplicationUpgradeTask extends BaseTask<GKPostApplicationUpgradeTask.Service> implements ServerTask<String, Void> {

    /**
     * Built once in the constructor, so the device details reflect construction time rather than
     * the moment execute runs.
     */
    private final Request mRequest;

    private static final String ENDPOINT = "users/application_upgraded";

    interface Service {
        @POST(ENDPOINT)
        Call<Void> post(@Body Request request);
    }

    private static class Request {

        DeviceInformation deviceInformation;

        Request(DeviceInformation deviceInformation) {
            this.deviceInformation = deviceInformation;
        }
    }

    public GKPostApplicationUpgradeTask(Retrofit retrofit, Context context) {
        super(retrofit, Service.class);
        mRequest = new Request(DeviceInformation.collect(context));
    }

    /**
     * Only the exact string "success" reaches onSuccess; any other text, such as an error body,
     * becomes the message of the Exception passed to onError.
     */
    private void onResponseFinish(ApiListener<String> listener, String response) {
        if (listener == null) {
            return;
        }
        if (response.equals("success")) {
            listener.onSuccess(response);
        } else {
            listener.onError(new Exception(response));
        }
    }

    @Override
    public void execute(final ApiListener<String> listener, Void... params) {
        if (listener != null) {
            listener.onPreExecute();
        }

        // Under tests, this returns before the service call, so no network request is enqueued.
        if (MockUtil.isRunningTest() && listener != null) {
            listener.onSuccess("success");
            return;
        }

        service.post(mRequest).enqueue(new HandledCallback<Void>(listener) {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Any 2xx code succeeds; other codes take the error path.
                if (!response.isSuccessful()) {
                    logger.e(Logging.Tags.NONE, GKPostApplicationUpgradeTask.this.getClass().getSimpleName() + " POST returned " + response.code());
                    // The error body is read as text and becomes the message of the Exception
                    // passed to the listener.
                    if (response.errorBody() != null) {
                        onResponseFinish(listener, RetrofitUtil.readErrorBody(response));
                    }
                } else {
                    onResponseFinish(listener, "success");
                }
            }
        });
    }
}
