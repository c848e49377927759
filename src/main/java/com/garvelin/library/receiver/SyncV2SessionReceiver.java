/*
 * Receives broadcasts and reads the "sessionEvent" string extra, returning at once when it is
 * absent; the "start" and "end" cases currently do nothing.
 */
package com.garvelin.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncV2SessionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String sessionEvent = intent.getStringExtra("sessionEvent");
        if (sessionEvent == null) {
            return;
        }
        switch (sessionEvent) {
            case "start":
                break;

            case "end":
                break;

        }
    }
}
