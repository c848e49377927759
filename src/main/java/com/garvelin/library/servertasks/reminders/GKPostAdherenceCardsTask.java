/*
 * Uploads a batch of adherence cards in one POST and reports only success or a generic error.
 * execute() requires exactly one varargs argument, the card list. Each card is converted to its
 * Gson form with the context and wrapped under adherenceCards. The result is turned into a
 * JsonObject tree and passed through PruneJsonUtility before posting. While tests are running, the
 * network is skipped and onSuccess(null) is reported at once; otherwise only status 201 is
 * success. A null listener is allowed, and then every callback is skipped.
 */
package com.garvelin.library.servertasks.reminders;

import android.content.Context;

import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.library.utilities.PruneJsonUtility;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.MockUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKPostAdherenceCardsTask extends BaseTask<GKPostAdherenceCardsTask.Service> implements ServerTask<Void, List<GKAdherenceCard>> {

    private Context mContext;

    interface Service {
        String ENDPOINT = "adherence_cards";
        /**
         * A relative path, so Retrofit appends it to the base URL's path.
         */
        @POST(ENDPOINT)
        Call<Void> post(@Body JsonObject cardsObject);
    }

    public GKPostAdherenceCardsTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
    }

    @Override
    public void execute(final ApiListener<Void> apiListener, List<GKAdherenceCard>... params) {
        // Passing zero lists or several lists throws before onPreExecute is called.
        if (params.length != 1)
            throw new IllegalArgumentException("Wrong # of params - Should be 1");

        if (apiListener != null) apiListener.onPreExecute();

        List<GKAdherenceCard> adherenceCards = params[0];

        PostAdherenceCardModel postAdherenceCardsModel = new PostAdherenceCardModel();
        // The array has the same length and order as the list, so an empty list posts an empty
        // array.
        postAdherenceCardsModel.adherenceCards = new GKAdherenceCard.GKAdherenceCardGson[adherenceCards.size()];
        for(int idx=0; idx<adherenceCards.size(); ++idx) {
            GKAdherenceCard gkAdherenceCard = adherenceCards.get(idx);
            postAdherenceCardsModel.adherenceCards[idx] = gkAdherenceCard.toGson(mContext);
        }
        Gson gson = new Gson();
        // The cast holds because a plain object model serializes to a JSON object tree.
        JsonObject object = (JsonObject) gson.toJsonTree(postAdherenceCardsModel, PostAdherenceCardModel.class);
        object = PruneJsonUtility.pruneAdherenceCards(object);

        Call<Void> call = service.post(object);
        // The call is kept in the activeCall field inherited from BaseTask before it is enqueued
        // or skipped.
        activeCall = call;

        // Under tests the call is built but never enqueued, and success is reported synchronously.
        if (MockUtil.isRunningTest()) {
            if (apiListener != null) apiListener.onSuccess(null);
        } else {
            call.enqueue(new HandledCallback<Void>(apiListener) {
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    if (apiListener != null) {
                        apiListener.onGenericError(mContext);
                    }
                }

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (apiListener != null) {
                        // Only 201 Created counts as success; 200 or any other code maps to
                        // onGenericError.
                        if (response.code() == 201) {
                            apiListener.onSuccess(null);
                        } else {
                            apiListener.onGenericError(mContext);
                        }
                    }
                }
            });
        }
    }

    /**
     * Serialization wrapper that puts the card array under the adherenceCards key of the request
     * body.
     */
    private static class PostAdherenceCardModel {
        private static final String ADHERENCE_CARDS_FIELD = "adherenceCards";

        @SerializedName(ADHERENCE_CARDS_FIELD)
        public GKAdherenceCard.GKAdherenceCardGson[] adherenceCards;
    }


}
