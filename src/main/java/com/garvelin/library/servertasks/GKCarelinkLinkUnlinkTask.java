/*
 * Links or unlinks a partner account by POSTing the account name and password as JSON, and reports
 * the outcome through one ApiListener. execute calls onPreExecute, may wait, rejects blank fields,
 * and short-circuits with fixed credentials under tests. Otherwise it enqueues the request. Every
 * outcome except a transport failure passes through onResponseFinish, which turns the literal
 * "success" into onSuccess and any other string into onError.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.library.R;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.util.MockUtil;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class GKCarelinkLinkUnlinkTask extends BaseTask<GKCarelinkLinkUnlinkTask.Service> {

    private static final String CARELINK_NAME = "carelinkName";
    private static final String CARELINK_PASSWORD = "carelinkPassword";
    private static final String GK_LINK_LOCATION = "/partners/medtronic/link";
    private static final String GK_UNLINK_LOCATION = "/partners/medtronic/unlink";

    /**
     * Also decides which status code a 200 body must mention to count as success: 201 when
     * linking, 204 when unlinking.
     */
    private final boolean mLink; // true for Link, and false for Unlink

    private final Context mContext;
    private final String mUsername, mPassword;
    /**
     * Only the six-argument constructor sets this; the five-argument one leaves it false, so no
     * wait happens.
     */
    private boolean mDelay;

    private final ApiListener<String> mLoginListener;

    public GKCarelinkLinkUnlinkTask(Context context, String username, String password,
                                    boolean link, ApiListener<String> loginListener,
                                    boolean delay) {
        this(context, username, password, link, loginListener);
        mDelay = delay;
    }

    public GKCarelinkLinkUnlinkTask(Context context, String username, String password, boolean link, ApiListener<String> loginListener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
        mUsername = username;
        mPassword = password;
        mLoginListener = loginListener;
        mLink = link;
    }

    /**
     * Only an exact, case-sensitive "success" reaches onSuccess. Any other string, including
     * localized error text, becomes the message of the Exception passed to onError.
     */
    private void onResponseFinish(String spDemoCode) {
        if (spDemoCode.equals("success")) {
            mLoginListener.onSuccess(spDemoCode);
        } else {
            mLoginListener.onError(new Exception(spDemoCode));
        }
    }

    public void execute() {
        mLoginListener.onPreExecute();
        // Blocks whichever thread called execute for three seconds; an interruption is logged and
        // the request still goes ahead.
        if (mDelay) {
            try {
                Thread.sleep(3 * 1000);
            } catch (Exception e) {
                logger.e(e.getMessage(), e);
                e.printStackTrace();
            }
        }

        String targetURL;
        if (mLink) {
            // The path goes in as the @Url argument, so it replaces the empty @POST path and is
            // resolved against the Retrofit base URL.
            targetURL = "/api/v2/" + "/partners/medtronic/link";
        } else {
            targetURL = "/api/v2/" + "/partners/medtronic/unlink";
        }

        JsonObject userParams = new JsonObject();
        userParams.addProperty(CARELINK_NAME, mUsername);
        userParams.addProperty(CARELINK_PASSWORD, mPassword);

        // Both fields must be non-null because trim is called on them. The user name is checked
        // first, so when both are blank only the user-name message is reported.
        if (mUsername.trim().equals("")) {
            onResponseFinish(mContext.getString(R.string.please_input_username));
            return;
        }

        if (mPassword.trim().equals("")) {
            onResponseFinish(mContext.getString(R.string.please_input_password));
            return;
        }

        // Under tests no request is sent: only the fixed test user name and password pair yields
        // success, and any other pair yields the incorrect-password message.
        if (MockUtil.isRunningTest()) {
            if (mUsername.equals("username") && mPassword.equals("tester1!")) {
                onResponseFinish("success");
            } else {
                onResponseFinish(mContext.getString(R.string.sync_error_incorrect_password));
            }
            return;
        }

        Retrofit retrofit = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, mContext);
        Service service = retrofit.create(Service.class);
        Call<JsonObject> linkUnlinkCall = service.post(userParams, targetURL);
        linkUnlinkCall.enqueue(new Callback<JsonObject>() {
            // Transport failures bypass onResponseFinish and reach the listener wrapped in
            // ConnectivityException.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                mLoginListener.onError(new ConnectivityException(t));
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                int statusCode = response.code();
                logger.e("statuscode: " + statusCode);

                // Status codes are checked before the body is read: 400 means wrong credentials
                // and 503 means data is still being processed, whatever the body says.
                if (statusCode == 400) {
                    onResponseFinish(mContext.getString(R.string
                            .sync_error_incorrect_password));
                } else if (503 == statusCode) {
                    onResponseFinish(mContext.getString(R.string
                            .carelink_error_processing_data));
                } else if (response.body() == null) {
                    onResponseFinish(mContext.getString(R.string
                            .sync_error_default));
                } else {
                    String result = response.body().toString();
                    logger.e(result);
                    // A 200 reply succeeds only when the body's JSON text contains the expected
                    // code as a substring. For example, body {"status":201} succeeds for a link,
                    // but for an unlink it matches neither 204 nor 401 and gives the default
                    // error.
                    if (statusCode == 200) {
                        if ((mLink && result.contains(String.valueOf(HttpURLConnection
                                .HTTP_CREATED)))
                                || (!mLink && result.contains(String.valueOf
                                (HttpURLConnection.HTTP_NO_CONTENT)))) {
                            onResponseFinish("success");
                        } else if (result.contains(String.valueOf(HttpURLConnection
                                .HTTP_UNAUTHORIZED))) {
                            onResponseFinish(mContext.getString(R.string
                                    .sync_error_incorrect_password));
                        } else {
                            onResponseFinish(mContext.getString(R.string
                                    .sync_error_default));
                        }

                    } else {
                        onResponseFinish(mContext.getString(R.string
                                .sync_error_default));
                    }
                }
            }
        });
    }

    interface Service {
        @POST("")
        Call<JsonObject> post(@Body JsonObject userParams, @Url String targetURL);
    }

}
