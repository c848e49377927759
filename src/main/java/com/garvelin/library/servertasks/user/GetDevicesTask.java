/*
 * Fetches the user's syncable devices, keeps those whose model GetSyncDevicesMapper recognizes,
 * and saves them with SyncDeviceStorageManager before reporting success. The listener must not be
 * null, because every outcome calls it without a check.
 */
package com.garvelin.library.servertasks.user;

import android.content.Context;

import com.garvelin.library.utilities.GetSyncDevicesMapper;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.exception.ConnectivityException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class GetDevicesTask extends BaseTask<GetDevicesService> {

    private static final String ENDPOINT = "syncable_user_devices/";
    private Context mContext;

    public GetDevicesTask(Retrofit retrofit, Context context) {
        super(retrofit, GetDevicesService.class);
        this.mContext = context;
    }

    public void get(final ApiListener listener) {
        activeCall = service.get();
        ((Call<JsonElement>) activeCall).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                // Only 200 is parsed; any other status reports a ConnectivityException with no
                // cause, the same type used for transport failures.
                if (response.code() == 200) {
                    JsonObject jsonObject = response.body().getAsJsonObject();

                    final List<SyncDeviceType> deviceNames;
                    JsonArray devices = jsonObject.getAsJsonArray("syncable_user_devices");
                    deviceNames = new ArrayList<>(devices.size());

                    // Each entry's "model" string is mapped and a null mapping drops the entry, so
                    // three entries with one unknown model store a list of two.
                    for (int i = 0; i < devices.size(); i++) {
                        JsonObject jsonPref = devices.get(i).getAsJsonObject();
                        SyncDeviceType name = GetSyncDevicesMapper.map(jsonPref.get("model").getAsString());
                        if (name != null){
                            deviceNames.add(name);
                        }
                    }
                    // Devices are stored before onSuccess, so the listener runs after the save; an
                    // empty array stores an empty list.
                    SyncDeviceStorageManager.putDevices(mContext, deviceNames);
                    listener.onSuccess("success");
                } else {
                    listener.onError(new ConnectivityException());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable e) {
                listener.onError(new ConnectivityException(e));
            }
        });
    }

}
