package com.garvelin.util.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.util.function.Consumer;

/**
 * Waits for the answer to a permission request that the system delivers as a broadcast: it
 * handles the first broadcast of its action, then unregisters itself.
 */
public class PermissionBroadcastReciever extends BroadcastReceiver {

    public interface PermissionResponseListener<T> {
        void onPermissionResponse(T response, Intent intent);
    }

    private final Consumer<Intent> onIntent;

    private PermissionBroadcastReciever(Consumer<Intent> onIntent) {
        this.onIntent = onIntent;
    }

    /**
     * Registers a one-time receiver for the action, then hands a pending intent that broadcasts
     * the action to onPendingIntent, which passes it to the permission request.
     */
    public static void addOneTimeListenerAndBroadcast(Context context, String action,
                                                      Consumer<Intent> onIntent,
                                                      Consumer<PendingIntent> onPendingIntent) {
        Context appContext = context.getApplicationContext();
        ContextCompat.registerReceiver(appContext, new PermissionBroadcastReciever(onIntent),
                new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(action).setPackage(appContext.getPackageName());
        onPendingIntent.accept(PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.unregisterReceiver(this);
        onIntent.accept(intent);
    }
}
