/*
 * Posts a connection code to pro_connect and turns the reply into a ProConnectResponse or a typed
 * error. When MockUtil reports a test run, a MockCall chosen by the code value replaces the
 * network call. Status 422 becomes InvalidCodeException and 409 becomes ConflictException. These
 * statuses can arrive as a server response or, in test mode, as a failure whose message carries
 * the status. A 200 reply counts as success only when it includes a providerGroupSite.
 */
package com.garvelin.library.servertasks.proconnect;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvelin.library.mock.MockObjects;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.localpersistence.mock.MockCall;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKProConnectTask extends BaseTask<GKProConnectTask.Service> implements ServerTask<ProConnectResponse, Void> {
    private Context mContext;
    /**
     * Fixed for each task instance, so sending a different code needs a new task.
     */
    private final String mCode;

    static final String PRO_CONNECT_ENDPOINT = "pro_connect";
    /**
     * JSON property name under which the code is sent.
     */
    private static final String CODE = "code";

    public GKProConnectTask(@NonNull Context context, @NonNull final String code) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
        mCode = code;
    }

    @Override
    public void execute(@Nullable final ApiListener<ProConnectResponse> listener, @Nullable Void... params) {
        if (listener != null) {
            listener.onPreExecute();
        }

        // In test mode the code chooses the outcome: "casey" succeeds with the mock response,
        // "12345" fails with 422, and any other code fails with 409.
        if(MockUtil.isRunningTest()){
            // RUN UNIT TESTS
            if(mCode.equals("casey")){
                activeCall = new MockCall.Builder<>(ProConnectResponse.class)
                        .responseCode(200)
                        .body(MockObjects.getProConnectResponse())
                        .build();
            } else if (mCode.equals("12345")){
                // The 422 and 409 mocks fail rather than respond, and they carry the status as the
                // Throwable message; onFailure parses that message back into a number.
                activeCall = new MockCall.Builder<>(ProConnectResponse.class)
                        .responseCode(422)
                        .fail(new Throwable("422"))
                        .build();
            } else {
                activeCall = new MockCall.Builder<>(ProConnectResponse.class)
                        .responseCode(409)
                        .fail(new Throwable("409"))
                        .build();
            }
        } else {
            // The body is a single-field object, so code "AB12" is sent as {"code":"AB12"}.
            JsonObject jsonBody = new JsonObject();
            jsonBody.addProperty(CODE, mCode);
            activeCall = service.connect(jsonBody);
        }

        ((Call<ProConnectResponse>) activeCall).enqueue(new Callback<ProConnectResponse>() {
            @Override
            public void onResponse(Call<ProConnectResponse> call, retrofit2.Response<ProConnectResponse> response) {
                int responseCode = response.code();
                // Every non-200 status ends here with exactly one onError call, and an
                // unrecognised status gets a bare Throwable with no message.
                if (responseCode != 200) {
                    logger.e(Logging.Tags.SYNC, "Provider API call failed with status code: " + responseCode);

                    if (responseCode == 422) {
                        if (listener != null) {
                            listener.onError(new InvalidCodeException());
                        }
                        return;
                    }
                    if (responseCode == 409) {
                        if (listener != null) {
                            listener.onError(new ConflictException());
                        }
                        return;
                    }

                    if(listener != null) {
                        listener.onError(new Throwable());
                    }
                    return;
                }

                ProConnectResponse proConnectResponse = response.body();

                // A 200 with no body, or with a null providerGroupSite, is reported as a generic
                // error rather than a success.
                if (proConnectResponse != null) {
                    if (proConnectResponse.providerGroupSite != null) {
                        if (listener != null) {
                            listener.onSuccess(proConnectResponse);
                        }
                    } else {
                        if (listener != null) {
                            listener.onGenericError(mContext);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onGenericError(mContext);
                    }
                }
            }

            @Override
            public void onFailure(Call<ProConnectResponse> call, final Throwable t) {
                if(listener != null){

                    // The failure message is mapped to a status only in tests with an Activity
                    // context, and that mapping runs on the UI thread. Outside tests, or with any
                    // other context, the raw throwable is passed on.
                    if(MockUtil.isRunningTest() && mContext instanceof Activity){
                        // Handle errors on main thread when running tests

                        ((Activity) mContext).runOnUiThread(()-> {
                            // This depends on the mock failure messages being numeric: "422"
                            // parses to 422 and yields InvalidCodeException.
                            int responseCode = Integer.parseInt(t.getMessage());
                            if (responseCode == 422) {
                                listener.onError(new InvalidCodeException());
                            } else if (responseCode == 409) {
                                listener.onError(new ConflictException());
                            } else {
                                listener.onError(t);
                            }
                        });

                    } else {
                        listener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Reports status 422, so listeners can tell an invalid code apart from a conflict by its type.
     */
    public static class InvalidCodeException extends Exception{}

    /**
     * Reports status 409.
     */
    public static class ConflictException extends Exception{}

    interface Service {
        @POST(PRO_CONNECT_ENDPOINT)
        Call<ProConnectResponse> connect(@Body JsonObject bodyParam);
    }
}
