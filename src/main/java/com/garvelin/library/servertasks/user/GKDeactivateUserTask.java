/*
 * Deactivates a user account by sending the password in a PUT body, and turns the HTTP result into
 * listener calls with localized messages. Unlike the reminder tasks, it uses the Retrofit instance
 * given to its constructor through the inherited service. Its path has no "/api/v2/" prefix. The
 * listener passed to execute may be null, in which case the request is still sent but no callback
 * reports anything.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.library.R;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.ServerTask;
import com.google.gson.JsonElement;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.PUT;

/**
 * Deactivates a user account, confirming it with the user's password
 */
public class GKDeactivateUserTask extends BaseTask<GKDeactivateUserTask.Service> implements ServerTask<Void, Void>{

    interface Service{
        /**
         * Has no leading slash, so Retrofit appends it to the path of the base URL.
         */
        String ENDPOINT = "users/deactivate";

        @PUT(ENDPOINT)
        Call<JsonElement> put(@Body Request request);
    }

    /**
     * Serialized as the request body by the Retrofit instance's converter. With a Gson converter
     * it becomes {"password": "..."}.
     */
    private static class Request{
        final String password;

        Request(String password){
            this.password = password;
        }
    }

    private Context mContext;
    private Request mRequest;

    public GKDeactivateUserTask(Retrofit retrofit, Context context, String password) {
        super(retrofit, Service.class);
        mContext = context;
        mRequest = new Request(password);
    }

    /**
     * onPreExecute is never called here. The varargs argument is ignored, and a single request is
     * enqueued per call.
     */
    @Override
    public void execute(final ApiListener<Void> listener, Void... voids) {
        service.put(mRequest).enqueue(new Callback<JsonElement>() {
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                if (listener == null) return;

                // An UnknownHostException gets the no-internet message; any other transport
                // failure gets the generic try-again message.
                if (t instanceof UnknownHostException) {
                    listener.onError(new Exception(mContext.getString(R.string.no_internet_connection_error_message)));
                } else {
                    listener.onError(new Exception(mContext.getString(R.string.something_went_wrong_please_try_again)));
                }
            }

            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (listener == null) return;
                int code = response.code();
                // 204 is the only success and passes null to onSuccess. 401 means the password was
                // rejected. Every other status, including other 2xx codes, gets the generic
                // try-again message.
                if (code == 204) {
                    // Success!
                    listener.onSuccess(null);
                } else if (code == 401) {
                    listener.onError(new Exception(mContext.getString(R.string.password_was_incorrect_please_try_again)));
                } else {
                    // Any other result
                    listener.onError(new Exception(mContext.getString(R.string.something_went_wrong_please_try_again)));
                }
            }
        });
    }
}
