/*
 * Sends a batch of adherence cards to the server in one HTTP PUT and reports the outcome through
 * an ApiListener. execute first calls onPreExecute. It then converts each card with
 * toGson(context), wraps the array under "adherenceCards", prunes the tree with PruneJsonUtility
 * and enqueues the request. Both HTTP response branches end in onResponseFinish, which maps the
 * result string to onSuccess or onError. Transport failures go straight to onError as a
 * ConnectivityException.
 */
package com.garvelin.library.servertasks.reminders;

import android.content.Context;

import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.library.utilities.PruneJsonUtility;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.PUT;

public class GKPutAdherenceCardsTask extends BaseTask<GKPutAdherenceCardsTask.Service> {
    /**
     * The Service annotation prefixes this with "/api/v2/", and the leading slash makes Retrofit
     * resolve the path from the host root, not from any path on the base URL.
     */
    private static final String URL = "adherence_cards/batch_update";
    private final List<GKAdherenceCard> mCards;
    protected final Context context;
    private final ApiListener<String> mListener;

    interface Service {
        @PUT("/api/v2/"+URL)
        Call<String> put(@Body JsonElement putCards);
    }

    public GKPutAdherenceCardsTask(Context context, List<GKAdherenceCard> cards, ApiListener<String> listener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        this.context = context;
        mCards = cards;
        mListener = listener;
    }

    /**
     * Only the exact string "success" counts as success. Any other value, including null, becomes
     * an Exception whose message is that string.
     */
    private void onResponseFinish(String result) {
        if (result != null && result.equals("success")){
            mListener.onSuccess(result);
        } else {
            mListener.onError(new Exception(result));
        }
    }

    public void execute() {
        mListener.onPreExecute();
        PutAdherenceCardModel model = new PutAdherenceCardModel();
        // The array is sized from the list, so JSON array index i always holds card i.
        model.adherenceCards = new GKAdherenceCard.GKAdherenceCardGson[mCards.size()];
        for (int i = 0; i < mCards.size(); i++){
            model.adherenceCards[i] = mCards.get(i).toGson(context);
        }
        Gson gson = new Gson();

        JsonObject jsonToAdd = (JsonObject) gson.toJsonTree(model);

        // The pruned tree, not the raw Gson tree, is the body that gets sent.
        jsonToAdd = PruneJsonUtility.pruneAdherenceCards(jsonToAdd);
        // A fresh Retrofit instance is built here from the context rather than using the inherited
        // service.
        Call<String> call = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context).create(Service.class).put(
                jsonToAdd);
        // Under a test run the call object is created but never enqueued, and the fixed message is
        // handed to onResponseFinish instead.
        if (MockUtil.isRunningTest()) {
            onResponseFinish("Adherence cards HTTP PUT returned 200");
            return;
        }

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                int code = response.code();
                // Success is signalled only by 204 No Content. Every other status, including 200,
                // is logged and becomes an error message naming the code, such as "Adherence cards
                // HTTP PUT returned 500".
                if (code == 204) {
                    onResponseFinish("success");
                } else {
                    logger.i(Logging.Tags.SYNC, "Adherence cards HTTP PUT returned " + code);
                    onResponseFinish("Adherence cards HTTP PUT returned " + code);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                mListener.onError(new ConnectivityException(t));
                logger.e(Logging.Tags.NONE, "Null pointer exception while deleting", t);
            }
        });
    }
    /**
     * A Gson wrapper whose single field serializes as the top-level key, giving
     * {"adherenceCards":[...]}.
     */
    private static class PutAdherenceCardModel {
        @SerializedName("adherenceCards")
        public GKAdherenceCard.GKAdherenceCardGson[] adherenceCards;
    }
}
