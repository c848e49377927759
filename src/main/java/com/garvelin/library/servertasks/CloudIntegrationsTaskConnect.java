/*
 * Fetches the user's cloud integrations from the server and mirrors their state into
 * AppPreferences. Constructing the object starts the request at once: the constructor hands
 * execute an internal listener that writes the preferences, posts a CloudIntegrationSyncEvent and
 * only then forwards the list to the caller's listener, so subscribers and the caller both see
 * updated preferences. execute itself only issues the call and unwraps the response body.
 */
package com.garvelin.library.servertasks;

import android.content.Context;

import com.garvelin.library.models.CloudIntegration;
import com.garvelin.library.models.CloudIntegrationSyncEvent;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.networking.ApiListener;
import com.garvelin.networking.BaseTask;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.networking.retrofit2.ServerTask;
import com.garvelin.syncdevicetypes.SyncDeviceType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.preferences.AppPreferences;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;

public class CloudIntegrationsTaskConnect extends BaseTask<CloudIntegrationsTaskConnect.Service> implements ServerTask<List<CloudIntegration>, Void> {
    private static final String CLOUD_INTEGRATIONS_ENDPOINT = "cloud_integrations";

    public CloudIntegrationsTaskConnect(Context context, ApiListener<List<CloudIntegration>> apiListener) {
        super(MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context), Service.class);
        // The caller's apiListener may be null; both the success and error forwarding check it.
        execute(new ApiListener<List<CloudIntegration>>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onSuccess(List<CloudIntegration> integrations) {
                // Rebuilt on each success and stored whole after the loop, so meters no longer
                // reported as connected drop out of the preference.
                Set<String> connectedIGlucoseDevices = new HashSet<>();
                for (CloudIntegration integration : integrations) {
                    // Names are compared with the device types' toString values; an iGlucose entry
                    // counts only when connected, while Eversense and Omnipod entries are stored
                    // whether connected or not.
                    if (integration.name.equals(SyncDeviceType.SENSEONICS_EVERSENSE_ACCOUNT.toString())) {
                        AppPreferences.setEversenseConnected(context, integration.connected);
                        AppPreferences.setEversenseLastSyncTimestamp(context, integration.lastSyncTimestamp);
                    } else if (integration.name.equals(SyncDeviceType.SMART_METER_IGLUCOSE.toString()) && integration.connected) {
                        connectedIGlucoseDevices.add(integration.serialNumber);
                    } else if (integration.name.equals(SyncDeviceType.OMNIPOD_DASH_CLOUD.toString())) {
                        AppPreferences.setOmnipodDashCloudStatus(context, integration.status);
                        AppPreferences.setOmnipodDashCloudSyncTimestamp(context, integration.lastSyncTimestamp);
                    }
                }

                AppPreferences.setConnectedIGlucoseDevices(context, connectedIGlucoseDevices);
                // Posted after every preference is written, so subscribers read the new values.
                EventBus.getDefault().post(new CloudIntegrationSyncEvent());

                if (apiListener != null) {
                    apiListener.onSuccess(integrations);
                }
            }

            @Override
            public void onError(Throwable exception) {
                if (apiListener != null) {
                    apiListener.onError(exception);
                }
            }
        });
    }

    @Override
    public void execute(final ApiListener<List<CloudIntegration>> listener, Void ... params) {
        if (listener != null) {
            listener.onPreExecute();
        }

        // Stored in the inherited activeCall field.
        activeCall = service.getIntegrations();

        ((Call<CloudIntegrationList>) activeCall).enqueue(new Callback<CloudIntegrationList>() {

            @Override
            public void onFailure(Call<CloudIntegrationList> call, Throwable t) {
                if (listener != null) {
                    listener.onError(t);
                }
            }

            @Override
            public void onResponse(Call<CloudIntegrationList> call, Response<CloudIntegrationList> response) {
                // With no listener the response is dropped.
                if (listener == null) {
                    return;
                }

                if (response.isSuccessful()) {
                    // A 2xx response passes on the cloudIntegrations field of the body; other
                    // codes become an exception built from the error body.
                    listener.onSuccess(response.body().cloudIntegrations);
                } else {
                    listener.onError(RetrofitUtil.getExceptionFromErrorBody(response));
                }
            }
        });
    }

    /**
     * The path is relative, so Retrofit resolves it against the base URL of the client from
     * createRetrofit.
     */
    interface Service {
        @GET(CLOUD_INTEGRATIONS_ENDPOINT)
        Call<CloudIntegrationList> getIntegrations();
    }

    /**
     * Response body wrapper; only its cloudIntegrations list is passed on.
     */
    private static class CloudIntegrationList {
        List<CloudIntegration> cloudIntegrations;
    }
}
