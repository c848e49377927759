package com.garvelin.logbook.viewmodel.sync;

import android.app.Application;

import com.garvelin.library.servertasks.EversenseDisconnectApi;
import com.garvelin.library.servertasks.IGlucoseDisconnectApi;
import com.garvelin.networking.CloudConnectionsApi;

/**
 * Dependencies go to the base in the order its constructor expects. The content text uses the
 * shared Garvelin getter.
 */
public final class SyncSplashViewModel_Garvelin extends SyncSplashViewModel {
    public SyncSplashViewModel_Garvelin(Application application, CloudConnectionsApi cloudConnectionsApi,
        EversenseDisconnectApi eversenseDisconnectApi,
        IGlucoseDisconnectApi iGlucoseDisconnectApi) {
        super(application, cloudConnectionsApi, eversenseDisconnectApi, iGlucoseDisconnectApi);
    }

    @Override public String getContentText() {
        return getContentTextGarvelin();
    }
}
