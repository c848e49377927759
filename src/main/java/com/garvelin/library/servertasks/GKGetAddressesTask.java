/*
 * Fetches the user's stored address from the eligibility endpoint and hands it to an ApiListener,
 * treating a 404 as an empty address rather than an error.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.data.gkmodels.GKAddress;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

public class GKGetAddressesTask extends BaseTask<GKGetAddressesTask.Service>
        implements ServerTask<GKAddress, Void>  {

    private static final String ADDRESSES_URL = "eligibility/addresses";

    public GKGetAddressesTask(Context context) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
    }

    @Override
    public void execute(final ApiListener<GKAddress> listener, Void... unused) {
        listener.onPreExecute();

        activeCall = service.get();
        ((Call<AddressResponse>) activeCall).enqueue(new Callback<AddressResponse>() {
            @Override
            public void onResponse(Call<AddressResponse> call, Response<AddressResponse> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    // On 200 the body is expected to be present. Gson fills the private address
                    // field by reflection, so a missing "address" key yields null here.
                    GKAddress gkAddress = response.body().address;
                    listener.onSuccess(gkAddress);
                } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Having no address on file still counts as success, delivered as a freshly
                    // constructed GKAddress.
                    listener.onSuccess(new GKAddress());
                } else {
                    // Any other status, for example 500, becomes an Exception naming the code.
                    // Transport failures go to onError unchanged below.
                    listener.onError(new Exception("Unexpected response code " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<AddressResponse> call, Throwable t) {
                listener.onError(t);
            }
        });
    }

    interface Service {
        @GET("/api/v3/" + ADDRESSES_URL)
        Call<AddressResponse> get();
    }

    /**
     * Holds the JSON reply, whose address sits under the "address" key.
     */
    private static class AddressResponse {
        private GKAddress address;
    }

}
