/*
 * Uploads a file as a raw octet-stream body and reports progress and result to an UploadListener.
 * execute wraps the file in a ProgressRequestBody whose percentages reach the listener through
 * ProgressUpdateListener, then enqueues the POST. onResponse turns the status code into a
 * ResponseModel, a message string or an Exception. onResponseFinish then dispatches on that type:
 * it calls onPostExecute first, then success, an error or a connectivity error. The Context is
 * held weakly, so some outcomes end without a result callback once it is gone.
 * ResponseWaitTimerTask is a separate TimerTask that moves a progress value through a
 * ComplexProcessProgressManager in steps of 10.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import app.preferences.AppPreferences;

import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.library.R;
import com.garvelin.localpersistence.DefaultCookieProvider;
import com.garvelin.localpersistence.DefaultUrlProvider;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.AuthorizationException;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.ComplexProcessComponent;
import com.garvelin.networking.ComplexProcessProgressManager;
import com.garvelin.networking.UploadListener;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.ProgressListener;
import com.garvelin.networking.retrofit2.ProgressRequestBody;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKPostInsuletFileTask extends BaseTask<GKPostInsuletFileTask.Service> implements
        ServerTask<GKPostInsuletFileTask.ResponseModel, Void> {

    /**
     * Relays each percentage from the request body straight to onProgressUpdate, keeping a strong
     * reference to the listener for as long as the body exists.
     */
    private static class ProgressUpdateListener implements ProgressListener {

        private ApiListener<ResponseModel> mListener;

        ProgressUpdateListener(ApiListener<ResponseModel> listener) {
            mListener = listener;
        }

        @Override
        public void updateProgress(int percent) {
            mListener.onProgressUpdate(percent);
        }
    }

    /**
     * The timer does not touch the scheduled flag; callers set it with setScheduled and query it
     * with isScheduled, and nothing clears it.
     */
    public static class ResponseWaitTimerTask extends TimerTask {

        public interface UpdateListener {
            void update(int progress);
        }

        private UpdateListener mListener;
        private int mProgress;
        private ComplexProcessProgressManager mManager;
        private ComplexProcessComponent mComponent;
        private boolean mScheduled;

        public ResponseWaitTimerTask(ComplexProcessProgressManager manager,
                                     ComplexProcessComponent component,
                                     UpdateListener listener) {
            mManager = manager;
            mComponent = component;
            mListener = listener;
            mProgress = 0;
            mScheduled = false;
        }

        @Override
        public void run() {
            // Runs produce 10, 20, … 90; each value goes to the manager for this component, and
            // the manager's returned value, not the raw step, is passed to the listener.
            int updatedProgress = mProgress + 10;
            mProgress = updatedProgress;
            mListener.update(mManager.update(mComponent, updatedProgress));

            // The ninth run reaches 90 and cancels, so TimerTask stops further executions and
            // progress never passes 90 here.
            if (mProgress >= 90) {
                cancel();
            }
        }

        public boolean isScheduled() {
            return mScheduled;
        }

        public void setScheduled() {
            mScheduled = true;
        }
    }

    private final File mIbfFile;
    /**
     * Held weakly so a pending upload does not keep the Context alive; each use checks for null
     * first.
     */
    private final WeakReference<Context> mContextWeakReference;

    public GKPostInsuletFileTask(Context context, File ibfFile) {
        // The user and the kiosk flag are read once here, so the client uses the values current at
        // construction.
        super(RetrofitUtil.createMiddlewareRetrofit(context,
                DefaultUrlProvider.INSTANCE,
                AppPreferences.getGKUser(context),
                DefaultCookieProvider.INSTANCE,
                AppPreferences.KioskPreferences.isKioskMode(context)), Service.class);
        mContextWeakReference = new WeakReference<>(context);

        mIbfFile = ibfFile;
    }

    /**
     * Follows up on server response. Depending on which object is coming in the delivered
     * UploadListener will deliver a overall upload success or a error with an optional message.
     */

    private void onResponseFinish(final UploadListener<ResponseModel> listener, Object responseObject) {

        // Runs before every outcome, and for a message string it runs even if the Context has
        // already been collected and no error follows.
        listener.onPostExecute();

        // A null response object matches neither type check and falls to the connectivity branch,
        // so a 201 without a decoded body reports a connectivity error.
        if (responseObject instanceof ResponseModel) {
            final ResponseModel responseModel = (ResponseModel) responseObject;
            listener.onSuccess(responseModel);

        } else if (responseObject instanceof String) {
            final String message = (String) responseObject;
            final Context context = mContextWeakReference.get();

            if (context == null)  return;

            // Authorization is detected by text: the 421 branch passes exactly this localized
            // string, so a server error body with identical text would also become an
            // AuthorizationException.
            if (message.equals(context.getString(R.string.sync_error_authorization))) {
                listener.onError(new AuthorizationException(message));
            } else {
                listener.onError(new Exception(message));
            }

        } else {
            // Anything that is not a ResponseModel or a String must be an Exception; a null value
            // becomes an empty Exception.
            final Exception exception = (responseObject == null) ? new Exception() : (Exception) responseObject;
            listener.onConnectivityError(exception);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(ApiListener<ResponseModel> listener, Void... params) {
        // The listener must really be an UploadListener, or this cast throws ClassCastException;
        // the Void params are not used.
        final UploadListener<ResponseModel> uploadListener = (UploadListener<ResponseModel>) listener;

        // The file is sent as the raw body under the octet-stream media type, with progress
        // reported as the bytes are written.
        activeCall = service.post(new ProgressRequestBody(MediaType.parse("application/octet-stream"),
                mIbfFile,
                new ProgressUpdateListener(uploadListener)));

        ((Call<ResponseModel>) activeCall).enqueue(new HandledCallback<ResponseModel>(listener) {
            @Override
            public void onResponse(Call<ResponseModel> call, Response<ResponseModel> response) {

                int statusCode = response.code();

                // Only 201 counts as success; a 200 goes to the error branch and its error body is
                // read as the message.
                if (statusCode == 201) {
                    ResponseModel responseBody = response.body();
                    onResponseFinish(uploadListener, responseBody);

                } else {
                    logger.e(Logging.Tags.SYNC, "IBF upload API call failed with status code: " + statusCode);
                    final Context context = mContextWeakReference.get();

                    // These codes report a connectivity error after onPostExecute.
                    if (statusCode == 422 || statusCode == 408) {
                        onResponseFinish(uploadListener, new Exception());

                    } else if (statusCode == 421) {
                        // When the Context is gone this returns with no callback at all, not even
                        // onPostExecute; the 412 branch does the same.
                        if (context == null)  return;
                        onResponseFinish(uploadListener, context.getString(R.string.sync_error_authorization));

                    } else if (statusCode == 412) {
                        if (context == null)  return;
                        // The message depends on the stored unit preference, for example MGDL
                        // gives the "previously mg/dL" text; NOT_SET gives the generic request
                        // error.
                        BloodGlucoseUnits units = AppPreferences.getUnitPreferences(context);

                        switch(units)
                        {
                            case NOT_SET:
                                onResponseFinish(uploadListener, context.getString(R.string.error_making_server_request));
                                break;
                            case MGDL:
                                onResponseFinish(uploadListener, context.getString(R.string.sync_error_previously_mgdl));
                                break;
                            case MMOL:
                                onResponseFinish(uploadListener, context.getString(R.string.sync_error_previously_mmol));
                                break;
                        }
                    } else {
                        // The raw error body text becomes the error message; if it yields null,
                        // onResponseFinish reports a connectivity error instead.
                        final String errorMessage = RetrofitUtil.readErrorBody(response);
                        onResponseFinish(uploadListener, errorMessage);
                    }
                }
            }
        });
    }

    public static class ResponseModel {
        @SerializedName("lastDownloadTimestamp")
        public String lastDownloadTimestamp;
        @SerializedName("numberOfNewReadings")
        public int numberOfNewReadings;
    }

    interface Service {
        @POST("api/OmniPod/PostBytes")
        Call<ResponseModel> post(@Body RequestBody packagedFile);
    }
}
