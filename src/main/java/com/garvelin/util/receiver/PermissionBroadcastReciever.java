package com.garvelin.util.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Waits for the one broadcast that answers a permission request (the system sends the request's
 * PendingIntent back when the user decides), hands it on once, and unregisters itself.
 */
public class PermissionBroadcastReciever extends BroadcastReceiver {

    /** Told whether the permission was granted, with the broadcast that answered (null if none). */
    public interface PermissionResponseListener<T> {
        void onPermissionResponse(T response, Intent intent);
    }

    public interface OnBroadcastListener {
        void onBroadcast(Intent intent);
    }

    /** Starts the request whose answer comes back through the given PendingIntent. */
    public interface PermissionRequester {
        void request(PendingIntent pendingIntent);
    }

    private final OnBroadcastListener listener;

    private PermissionBroadcastReciever(OnBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getApplicationContext().unregisterReceiver(this);
        listener.onBroadcast(intent);
    }

    public static void addOneTimeListenerAndBroadcast(Context context, String action,
                                                      OnBroadcastListener listener,
                                                      PermissionRequester requester) {
        Context appContext = context.getApplicationContext();
        PermissionBroadcastReciever receiver = new PermissionBroadcastReciever(listener);
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        // Mutable, so that the system can add the answer's extras; explicit, to reach only this app.
        Intent intent = new Intent(action).setPackage(appContext.getPackageName());
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        requester.request(PendingIntent.getBroadcast(appContext, 0, intent, flags));
    }
}
