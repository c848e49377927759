/*
 * Sends a user's comment, with the app version and the device brand and model, as a JSON POST.
 * execute builds a Model from DeviceInformation.collect and serializes it with Gson, then enqueues
 * the call. Under tests, a MockCall that answers 200 takes the place of the network call. The
 * listener gets onSuccess(null) for a successful response and onError for an error response or a
 * network failure.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.data.models.DeviceInformation;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.localpersistence.mock.MockCall;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.MockUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class PostDesiredDeviceTask extends BaseTask<PostDesiredDeviceTask.Service> implements ServerTask<Void, String> {

    interface Service {
        /**
         * The body is a raw JsonElement, so the field names sent come from the Model classes
         * through Gson, not from Retrofit.
         */
        @POST("zendesk/desired_device")
        Call<Void> post(@Body JsonElement data);
    }

    private Context mContext;

    public PostDesiredDeviceTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
    }

    @Override
    public void execute(ApiListener<Void> listener, String... params) {
        // The only parameter is the comment. Zero or several parameters throw before any device
        // data is collected or any request is made.
        if (params.length != 1) {
            throw new IllegalArgumentException("Expecting exactly 1 comment param!");
        }

        DeviceInformation deviceInformation = DeviceInformation.collect(mContext);

        Model model = new Model();
        model.comment = params[0];
        model.applicationInfo = new ApplicationInfo();
        model.applicationInfo.version = deviceInformation.applicationVersion;
        // Gson writes this value as "garvelin" because of its SerializedName annotation.
        model.applicationInfo.type = Type.GARVELIN;

        model.deviceInfo = new DeviceInfo();
        model.deviceInfo.brand = deviceInformation.deviceManufacturer;
        model.deviceInfo.model = deviceInformation.deviceModel;

        Call<Void> call;
        if (MockUtil.isRunningTest()) {
            call = new MockCall.Builder<>(Void.class)
                    .responseCode(200)
                    .build();
        } else {
            call = service.post(new Gson().toJsonTree(model));
        }
        // The call is kept in the inherited activeCall field before it is enqueued.
        activeCall = call;

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // With no listener, the response is dropped without notice.
                if (listener == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    listener.onSuccess(null);
                } else {
                    // A non-2xx response becomes an exception built from the error body and goes
                    // through onFailure, so the listener sees one error path for both cases.
                    onFailure(call, RetrofitUtil.getExceptionFromErrorBody(response));
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (listener != null) {
                    listener.onError(t);
                }
            }
        });
    }

    /**
     * Gson uses the field names as JSON keys. For example:
     * {"comment":"…","applicationInfo":{"version":"…","type":"garvelin"},"deviceInfo":{"brand":"…","model":"…","os":"android"}}.
     */
    private static class Model {
        String comment;
        ApplicationInfo applicationInfo;
        DeviceInfo deviceInfo;
    }

    private static class ApplicationInfo {
        String version;
        Type type;
    }

    private static class DeviceInfo {
        String brand;
        String model;
        /**
         * Gson serializes final fields, so "os":"android" is sent with every request.
         */
        final String os = "android";
    }

    private enum Type {
        @SerializedName("garvelin") GARVELIN,
        @SerializedName("c4c") C4C
    }
}
