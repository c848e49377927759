package com.garvelin.library.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

public class BroadcastRegistrationUtility {

    /**
     * Register a receiver class
     * @param context context
     * @param broadcastReceiverClass receiver class
     * @param actions string list of intent actions
     */
    public static void registerReceiver(
            Context context,
            Class<? extends BroadcastReceiver> broadcastReceiverClass,
            List<String> actions) {

        // Create receiver
        BroadcastReceiver receiver = null;
        try {
            // The receiver class needs a public no-argument constructor, and every call creates a
            // new instance.
            receiver = (BroadcastReceiver) Class.forName(broadcastReceiverClass.getName()).getConstructor().newInstance();
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Create intent filter
        IntentFilter intentFilter = new IntentFilter();
        for (String action: actions) {
            intentFilter.addAction(action);
        }

        // Register
        ContextCompat.registerReceiver(
                context,
                receiver,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

    }

    /**
     * Register broadcast receivers
     * @param context context to register with
     * @param actionBroadcastMap set of {broadcast receiver class} : {list of action strings}
     */
    public static void registerReceivers(
            Context context,
            Map<Class<? extends BroadcastReceiver>, List<String>> actionBroadcastMap
    ) {

        // Iterate over all map entries
        for (Map.Entry<Class<? extends BroadcastReceiver>, List<String>> entry: actionBroadcastMap.entrySet()) {
            // Each map entry gets its own receiver instance and filter. A class listed once
            // therefore receives all its actions through one registration.
            registerReceiver(context, entry.getKey(), entry.getValue());
        }

    }

}
