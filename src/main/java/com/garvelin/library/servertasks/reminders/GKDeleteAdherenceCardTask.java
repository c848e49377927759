/*
 * Deletes one adherence card on the server with an HTTP DELETE to a path built from the card's
 * guid, and reports the result to an ApiListener. execute() calls onPreExecute, builds the path,
 * creates a Retrofit service and enqueues the call. In the asynchronous callback, status 200
 * becomes the string "success" and any other status becomes null. onResponseFinish then turns that
 * string into onSuccess or onError. Transport failures bypass onResponseFinish and go to onError
 * wrapped in ConnectivityException.
 */
package com.garvelin.library.servertasks.reminders;

import android.content.Context;

import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.ConnectivityException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.DELETE;
import retrofit2.http.Url;

class GKDeleteAdherenceCardTask extends BaseTask<GKDeleteAdherenceCardTask.Service> {

    private static final String URL_FORMAT = "adherence_cards/%s";

    protected final Context context;
    private final GKAdherenceCard mAdherenceCard;
    private final ApiListener<String> mListener;

    interface Service {
        @DELETE("")
        Call<Void> delete(
                @Url String url);
    }

    public GKDeleteAdherenceCardTask(Context context, GKAdherenceCard adherenceCard, ApiListener<String> listener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.context = context;
        mAdherenceCard = adherenceCard;
        mListener = listener;
    }

    private void onResponseFinish(String result) {
        // Only the exact string "success" counts as success. A null result produces an Exception
        // whose message is null.
        if (result == null || !result.equals("success")) {
            mListener.onError(new Exception(result));
        } else {
            mListener.onSuccess(result);
        }
    }

    public void execute() {
        mListener.onPreExecute();

        // For a guid of abc the path becomes /api/v2/adherence_cards/abc. Because of the leading
        // slash, Retrofit resolves it from the host root of the base URL.
        String url = "/api/v2/" + String.format(URL_FORMAT, mAdherenceCard.guid);

        Service service = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context).create(GKDeleteAdherenceCardTask.Service.class);
        Call<Void> call = service.delete(url);

        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

                int status = response.code();
                // Only exactly 200 counts as success, so 204 or any other 2xx code takes the error
                // path.
                if (status != 200) {
                    logger.e(Logging.Tags.SYNC, "Adherence cards HTTP DELETE returned " + status);
                    onResponseFinish(null);
                } else {
                    onResponseFinish("success");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                mListener.onError(new ConnectivityException(t));
                logger.e(Logging.Tags.NONE, "Null pointer exception while deleting", t);
            }
        });
    }
}
