/*
 * Loads the user's frequently eaten foods and hands their list to the listener. Under tests it
 * parses a mock JSON object with Gson and answers synchronously; otherwise it sends a GET to
 * foods/frequents and answers from the Retrofit callback. The listener is used without null checks
 * on every path, so it must not be null.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.data.models.food.FrequentsListModel;
import com.garvelin.library.mock.MockObjects;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.util.MockUtil;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

public class FrequentFoodListTask extends BaseTask<FrequentFoodListTask.Service> implements ServerTask<List<FrequentsListModel.FrequentFoodModel>, Void> {
    private static final String ENDPOINT = "foods/frequents";
    protected final Context mContext;

    public FrequentFoodListTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        mContext = context;
    }

    @Override
    public void execute(final ApiListener<List<FrequentsListModel.FrequentFoodModel>> listener, Void... params) {

        // Built from a new Retrofit client on each execute rather than from the service the
        // constructor created; on the test path the call is created but never sent.
        final Call<FrequentsListModel> call = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, mContext).create(Service.class).get();

        // The test path returns early, so the request is never enqueued.
        if (MockUtil.isRunningTest()) {
            JsonObject jsonObject = MockObjects.getFrequentFoodsMockJsonObject();
            Gson gson = new Gson();
            FrequentsListModel frequentsListModel = gson.fromJson(jsonObject, FrequentsListModel.class);
            listener.onSuccess(frequentsListModel.getFrequents());
            return;
        }

        if (MockUtil.isRunningTest()) {
            listener.onSuccess(new ArrayList<>());
        } else {
            call.enqueue(new Callback<FrequentsListModel>() {
                @Override
                public void onFailure(Call<FrequentsListModel> call, Throwable t) {
                    // Transport failures are wrapped in ConnectivityException.
                    listener.onError(new ConnectivityException(t));
                }

                @Override
                public void onResponse(Call<FrequentsListModel> call, Response<FrequentsListModel> response) {
                    // Only exactly 200 counts as success; any other status, including other 2xx
                    // codes, goes to onGenericError with the stored context.
                    if (response.code() == 200) {
                        listener.onSuccess(response.body().getFrequents());
                    } else {
                        listener.onGenericError(mContext);
                    }
                }
            });
        }
    }

    interface Service {
        @GET(ENDPOINT)
        Call<FrequentsListModel> get();
    }
}
