/*
 * Places a welcome-kit order by posting the mobile platform, product variant ids and reference
 * device ids as JSON to the v3 endpoint, reporting through an ApiListener<Void>. The constructor
 * copies both lists into arrays. execute builds the body and enqueues the call with a
 * HandledCallback, overriding only onFailure so the Throwable goes straight to the listener.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class GKProductOrderTask extends BaseTask<GKProductOrderTask.Service> {
    public static final String URL = "enrollments/welcome_kit_orders";
    public static final String MOBILE_PLATFORM = "mobilePlatform";
    public static final String PRODUCT_VARIANT_IDS = "productVariantIds";
    public static final String REFERENCE_DEVICE_IDS = "referenceDeviceIds";

    String mOs;
    Long[] mVariantIds;
    String[] mReferenceDeviceIds;

    public GKProductOrderTask(Context context, String os, List<Long> variantIds, List<String> referenceDeviceIds) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);

        mOs = os;

        // Because the ids are copied into arrays, later changes to the caller's lists do not reach
        // the request. A null list throws NullPointerException here, and empty lists send empty
        // JSON arrays.
        mVariantIds = variantIds.toArray(new Long[variantIds.size()]);
        mReferenceDeviceIds = referenceDeviceIds.toArray(new String[referenceDeviceIds.size()]);
    }

    public void execute(final ApiListener<Void> listener) {
        listener.onPreExecute();

        Gson gson = new Gson();
        JsonObject parent = new JsonObject();
        parent.addProperty(MOBILE_PLATFORM, mOs);
        // toJsonTree turns each array into a JSON array; variant ids 7 and 9 become [7,9].
        parent.add(PRODUCT_VARIANT_IDS, gson.toJsonTree(mVariantIds));
        parent.add(REFERENCE_DEVICE_IDS, gson.toJsonTree(mReferenceDeviceIds));

        activeCall = service.post(parent);

        ((Call<Void>) activeCall).enqueue(new HandledCallback<Void>(listener) {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                listener.onError(t);
            }
        });

    }

    interface Service {
        /**
         * The leading slash resolves this path from the host root, ignoring any path in the base
         * URL.
         */
        @POST("/api/v3/enrollments/welcome_kit_orders")
        Call<Void> post(@Body JsonElement parent);
    }
}
