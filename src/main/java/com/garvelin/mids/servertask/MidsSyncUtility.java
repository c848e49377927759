/*
 * Runs a server sync that covers treatment plans only. It builds a Retrofit instance from the
 * context, wraps a single treatment-plan manager in a list, and hands the list to
 * ServerSyncUtility. The String result from that call is returned unchanged.
 */
package com.garvelin.mids.servertask;

import android.content.Context;

import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.networking.retrofit2.RetrofitUtil;
import com.garvelin.serversync.ServerSyncManager;
import com.garvelin.serversync.ServerSyncManagerFactory;
import com.garvelin.serversync.ServerSyncSession;
import com.garvelin.serversync.ServerSyncUtility;
import com.garvelin.serversync.V2SyncManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;

public class MidsSyncUtility {

    public static String syncMids(Context context, ServerSyncManager.DataHandler dataHandler, ServerSyncSession.ServerSyncProgressListener progressListener){
        // The list holds exactly one manager; another MIDS model would need its own manager added
        // here to be synced.
        List<V2SyncManager<?>> serverSyncManagers = new ArrayList<>();
        Retrofit retrofit = MiscExtensionsKt.createRetrofit(RetrofitUtil.INSTANCE, context);
        serverSyncManagers.add(ServerSyncManagerFactory.getManager(GKTreatmentPlan.class, retrofit, context, dataHandler));
        return ServerSyncUtility.syncManagers(context, serverSyncManagers, progressListener);
    }
}
