/*
 * Asks the server for the state of a partner data-processing job and reports it to an ApiListener
 * as one of the CarelinkDataProcessStatus constants. execute enqueues a GET through the Retrofit
 * service built in the constructor. On a 200, the body's status string is matched against the enum
 * constants, and an unmatched or missing status becomes NOT_DEFINED. Any other code reports a
 * string-resource error. The Context is held through a WeakReference, so a pending request does
 * not keep it reachable.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.library.R;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;

import java.lang.ref.WeakReference;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.http.GET;

public class GKGetCarelinkProcessTask extends BaseTask<GKGetCarelinkProcessTask.Service> implements ServerTask<GKGetCarelinkProcessTask.CarelinkDataProcessStatus, Void> {

    private final WeakReference<Context> mContextWeakReference;

    public GKGetCarelinkProcessTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContextWeakReference = new WeakReference<>(context);
    }

    /**
     * The relative path is resolved against the base URL of the Retrofit instance that
     * createRetrofit builds from the Context.
     */
    interface Service {
        @GET("partners/medtronic/carelink_process")
        Call<ResponseModel> get();
    }

    public enum CarelinkDataProcessStatus {
        SCHEDULED,
        FINISHED,
        IN_PROGRESS,
        FAILED,
        NOT_DEFINED
    }

    private static class ResponseModel {
        /**
         * Filled from the JSON body and compared as the raw server string, so it may be null when
         * the key is absent.
         */
        String status;
    }

    @Override
    public void execute(final ApiListener<CarelinkDataProcessStatus> listener, Void... params) {
        // onPreExecute runs synchronously before the call is enqueued, so the listener always sees
        // it before any result callback.
        listener.onPreExecute();
        // Stored in the inherited activeCall field, then cast back to its typed form so it can be
        // enqueued.
        activeCall = service.get();
        ((Call<ResponseModel>) activeCall).enqueue(new HandledCallback<ResponseModel>(listener) {
            @Override
            public void onResponse(Call<ResponseModel> call, final retrofit2.Response<ResponseModel> response) {
                int statusCode = response.code();
                logger.d("statusCode : " + statusCode);
                if (statusCode == 200) {
                    ResponseModel responseObject = response.body();
                    if (responseObject != null) {
                        logger.d("ResponseModel.status " + responseObject.status);
                        for (CarelinkDataProcessStatus status : CarelinkDataProcessStatus.values()) {
                            // The lower-cased constant name is compared with the raw status, so
                            // "in_progress" maps to IN_PROGRESS, while "In_Progress" or
                            // "in-progress" match nothing.
                            if (status.toString().toLowerCase(Locale.ROOT).equals(responseObject.status)) {
                                listener.onSuccess(status);
                                return;
                            }
                        }
                    }
                    // Reached when the body is null or the status matches no constant, including a
                    // null status, so every 200 ends in onSuccess.
                    listener.onSuccess(CarelinkDataProcessStatus.NOT_DEFINED);
                } else {
                    Context context = mContextWeakReference.get();
                    if (context != null) {
                        listener.onError(new Exception(context.getString(R.string.error_making_server_request)));
                    }
                }
            }
        });
    }
}
