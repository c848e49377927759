/*
 * Asks the server for its time and reports the parsed answer, with the local send time attached,
 * to the listener. execute takes the local time, puts it in the query as an ISO-8601 GMT string
 * and keeps it in milliseconds in mClientTimestamp. The callback parses the body with Gson when
 * checkJsonResponse returns non-null; otherwise it reports onError(null). Transport failures are
 * wrapped in ConnectivityException. A null listener silently drops every outcome.
 */
package com.garvelin.networking;

import com.garvelin.util.DateUtil;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class GKServerTimeTask extends BaseTask<GKServerTimeTask.Service> {

    private static final String ENDPOINT = "/server_time?clientTime=";

    /**
     * Set by each execute call and read when that call's response arrives, so overlapping calls on
     * one instance share the most recent value.
     */
    private long mClientTimestamp;
    private ApiListener<ServerTimeResponse> mListener;

    public GKServerTimeTask(Retrofit retrofit, ApiListener<ServerTimeResponse> listener) {
        super(retrofit, Service.class);
        mListener = listener;
    }

    private void onResponseFinish(ServerTimeResponse response) {
        if (mListener != null) {
            if (response != null) {
                // Overwrites any value Gson parsed, so the caller can pair the server time with
                // the local send time in epoch milliseconds.
                response.clientTimestamp = mClientTimestamp;
                mListener.onSuccess(response);
            } else {
                mListener.onError(null);
            }
        }
    }

    public void execute() {
        Date dateClientTime = DateUtil.getNowLocal();
        mClientTimestamp = dateClientTime.getTime();
        String clientTime = DateUtil.formatDateAsISO8601GmtString(dateClientTime);
        String url = "/api/v2/" + ENDPOINT + clientTime;
        // The URL is passed through @Url as a relative path, so Retrofit resolves it against its
        // base URL.
        service.get(url).enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mListener != null) { mListener.onError(new ConnectivityException(t)); }
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                String jsonResponse = checkJsonResponse(response);
                if (jsonResponse == null) {
                    onResponseFinish(null);
                } else {
                    Gson gson = new Gson();
                    onResponseFinish(gson.fromJson(jsonResponse, ServerTimeResponse.class));
                }
            }
        });
    }

    interface Service {

        @GET("")
        Call<JsonObject> get(@Url String url);

    }

    public static class ServerTimeResponse {
        public String serverTime;
        public double serverClientRequestTimeDifference;
        public long clientTimestamp;
    }

}
