/*
 * Retrofit GET declaration fetching the user's syncable devices as raw JSON.
 */
package com.garvelin.library.servertasks.user;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GetDevicesService {
    String ENDPOINT = "syncable_user_devices/";
    @GET(ENDPOINT)
    Call<JsonElement> get();
}
