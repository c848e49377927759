package com.garvelin.logbook.viewmodel.sync;

import android.app.Application;

import com.garvelin.library.servertasks.EversenseDisconnectApi;
import com.garvelin.library.servertasks.IGlucoseDisconnectApi;
import com.garvelin.networking.CloudConnectionsApi;

/**
 * Passes all three APIs to the base unchanged. The content text is the Garvelin text, so this
 * variant differs from Garvelin only by its type.
 */
public final class SyncSplashViewModel_CRO extends SyncSplashViewModel {
    public SyncSplashViewModel_CRO(Application application, CloudConnectionsApi cloudConnectionsApi,
        EversenseDisconnectApi eversenseDisconnectApi,
        IGlucoseDisconnectApi iGlucoseDisconnectApi) {
        super(application, cloudConnectionsApi, eversenseDisconnectApi, iGlucoseDisconnectApi);
    }

    @Override public String getContentText() {
        return getContentTextGarvelin();
    }
}
