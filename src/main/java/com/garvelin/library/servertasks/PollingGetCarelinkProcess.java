/*
 * Polls a server task until a remote data process finishes, and shows a progress dialog that the
 * user cannot dismiss while it waits. startPolling records the start time and runs
 * mProcessRunnable, which launches GKGetCarelinkProcessTask with the shared
 * mCarelinkProcessListener. A SCHEDULED or IN_PROGRESS result posts the same runnable again
 * through the Handler five seconds later, until more than ten minutes have passed since the start.
 * FINISHED closes the dialog and reports success with a null value. Any other status, a timeout or
 * an error closes the dialog and shows an alert whose OK button calls the caller's onGenericError.
 * PRINT polling uses more specific alert texts than LINK.
 */
package com.garvelin.library.servertasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.data.models.Country;
import com.garvelin.library.R;
import com.garvelin.networking.ApiListener;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;

import java.util.Date;

import app.preferences.AppPreferences;

public class PollingGetCarelinkProcess {

    private static final int MILLISECONDS_IN_MINUTE = 1000 * 60;
    /**
     * Ten minutes in milliseconds (60,000 × 10 = 600,000). Polling stops with a timeout alert once
     * the elapsed time exceeds this.
     */
    private static final int CARELINK_PROCESS_TIME_LIMIT = MILLISECONDS_IN_MINUTE * 10;
    /**
     * Wait in milliseconds between one status result and the next request, so at most 120 waits
     * fit within the time limit (600,000 / 5,000).
     */
    private static final int CARELINK_PROCESS_DELAY_TIME = 5000;
    /**
     * The polling type only decides which alert text is shown on timeout or failure.
     */
    public enum PollingType {PRINT, LINK}

    private Activity mActivity;
    private ProgressDialog mMedtronicProgressDialog;
    /**
     * A Handler created with no arguments is bound to the Looper of the constructing thread, so
     * the constructor must run on a thread that has one, normally the UI thread.
     */
    private Handler mHandler;
    /**
     * Set only by startPolling. onSuccess measures elapsed time from it, so polling must start
     * through startPolling.
     */
    private Date mProcessStartTime;
    private ApiListener<String> mListener;
    private PollingType mPollingType;
    private Logging logger = Logging.getLogger(this.getClass().getSimpleName());


    public PollingGetCarelinkProcess(Activity activity, ApiListener<String> listener, PollingType pollingType){
        mActivity = activity;
        mPollingType = pollingType;
        mMedtronicProgressDialog = new ProgressDialog(mActivity, R.style.AppCompatAlertDialogStyle);
        mMedtronicProgressDialog.setMessage(mActivity.getString(R.string.waiting_for_your_data));
        // Both flags off means neither the back button nor an outside tap closes the dialog, so
        // only tearDown dismisses it.
        mMedtronicProgressDialog.setCanceledOnTouchOutside(false);
        mMedtronicProgressDialog.setCancelable(false);
        mHandler = new Handler();
        mListener = listener;
    }

    public void startPolling(){
        logger.e("startPolling");
        mProcessStartTime = DateUtil.getNowLocal();
        // The first request starts at once on the calling thread. Later requests are posted with a
        // delay.
        mProcessRunnable.run();
    }

    /**
     * A single runnable instance is reused so that removeCallbacks in tearDown can find and drop a
     * pending repost.
     */
    private final Runnable mProcessRunnable = new Runnable() {
        public void run() {
            logger.d("calling GKGetCarelinkProcessTask");
            new GKGetCarelinkProcessTask(mActivity)
                    .execute(mCarelinkProcessListener);
        }
    };

    /**
     * One listener instance serves every poll, so onPreExecute runs again before each request.
     */
    private final ApiListener<GKGetCarelinkProcessTask.CarelinkDataProcessStatus> mCarelinkProcessListener = new ApiListener<GKGetCarelinkProcessTask.CarelinkDataProcessStatus>() {

        @Override
        public void onPreExecute() {
            // show is posted to the UI thread because this callback may arrive on another thread.
            mActivity.runOnUiThread(() -> mMedtronicProgressDialog.show());
        }

        @Override
        public void onError(Throwable error) {
            // Errors end polling at once, with no retry.
            tearDown();
            logger.e(error.getLocalizedMessage());
            new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.error_making_server_request)
                    .setPositiveButton(R.string.ok, (dialog, which) ->
                            mListener.onGenericError(mActivity)
                    )
                    .show();
        }

        @Override
        public void onSuccess(GKGetCarelinkProcessTask.CarelinkDataProcessStatus data) {
            logger.d("onSuccess: " + data);
            if (data == GKGetCarelinkProcessTask.CarelinkDataProcessStatus.FINISHED) {
                tearDown();
                mListener.onSuccess(null);
            } else if (data == GKGetCarelinkProcessTask.CarelinkDataProcessStatus.SCHEDULED ||
                    data == GKGetCarelinkProcessTask.CarelinkDataProcessStatus.IN_PROGRESS) {
                // Example: a result that arrives after 601,000 ms is over the 600,000 limit and
                // times out, while one at 599,000 ms schedules another poll.
                long differenceInMillis = DateUtil.getDifferenceInMillis(mProcessStartTime, DateUtil.getNowLocal());
                if (differenceInMillis > CARELINK_PROCESS_TIME_LIMIT) {
                    tearDown();
                    logger.e("Polling Process failed due to timeout");
                    String message = mActivity.getString(R.string.error_making_server_request);
                    if (mPollingType == PollingType.PRINT) {
                        message = mActivity.getString(R.string.carelink_polling_timeout_error_print);
                    }
                    new AlertDialog.Builder(mActivity)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, (dialog, which) ->
                                    mListener.onGenericError(mActivity)
                            )
                            .show();
                } else {
                    // The runnable is reposted, not repeated, so each poll starts only after the
                    // previous result has arrived.
                    mHandler.postDelayed(mProcessRunnable, CARELINK_PROCESS_DELAY_TIME);
                }
            } else {
                // Every status other than FINISHED, SCHEDULED or IN_PROGRESS, including null, is
                // treated as a failure.
                tearDown();
                logger.e("failed");
                String message = mActivity.getString(R.string.error_making_server_request);
                if (mPollingType == PollingType.PRINT) {
                    // The PRINT failure text is formatted with the support email for the stored
                    // user's country of residence.
                    message = mActivity.getString(R.string.carelink_polling_failed_error_print,
                            Country.getSupportEmail(AppPreferences.getGKUser(mActivity).countryOfResidence));
                }
                new AlertDialog.Builder(mActivity)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, (dialog, which) ->
                                mListener.onGenericError(mActivity)
                        )
                        .show();
            }
        }

        // This removes any queued repost so that no further poll fires, and closes the dialog. It
        // does not stop a request that is already running.
        private void tearDown() {
            mHandler.removeCallbacks(mProcessRunnable);
            mMedtronicProgressDialog.dismiss();
        }
    };
}
