/*
 * Posts a welcome-kit order made of product and device arrays plus a fixed osType of "android".
 * Empty arrays are left out of the body. HandledCallback handles responses, while failure handling
 * is replaced below.
 */
package com.garvelin.library.servertasks.user;

import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.HandledCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class PostProductOrderTask extends BaseTask<PostProductOrderTask.Service> {
    public static final String OS_TYPE_VALUE = "android";
    private static final String PRODUCTS_KEY = "products";
    private static final String DEVICES_KEY = "devices";
    private static final String OS_TYPE_KEY = "osType";

    interface Service {
        String ENDPOINT = "order_welcome_kit";
        @POST(ENDPOINT)
        Call<Void> post(@Body JsonObject body);
    }

    public PostProductOrderTask(Retrofit retrofit) {
        super(retrofit, Service.class);
    }

    public void execute(final ApiListener<Void> listener, JsonArray products, JsonArray devices) {
        if (listener != null) { listener.onPreExecute(); }
        JsonObject requestData = new JsonObject();
        // Both arrays must be non-null since size is read first; with no products and one device
        // the body is {"devices":[...],"osType":"android"}.
        if (products.size() > 0) {
            requestData.add(PRODUCTS_KEY, products);
        }
        if (devices.size() > 0) {
            requestData.add(DEVICES_KEY, devices);
        }
        // osType is always added, so two empty arrays still send {"osType":"android"}.
        requestData.addProperty(OS_TYPE_KEY, OS_TYPE_VALUE);

        activeCall = service.post(requestData);
        ((Call<Void>) activeCall).enqueue(new HandledCallback<Void>(listener) {

            // This replaces HandledCallback's failure handling. The listener is called only when
            // it is non-null, so a null listener is skipped on a transport failure.
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (listener != null) { listener.onError(t); }
            }
        });
    }
}
