/*
 * On each broadcast it receives, it clears cached device information. It then resets the selected
 * middleware URL to the first default URL of the selected environment, falling back to PROD when
 * none is selected. If that environment has no default URLs, the stored selection is left as it
 * was.
 */
package com.garvelin.logbook.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvelin.data.models.DeviceInformation;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.util.Environment;

import java.util.Set;

import app.preferences.AppPreferences;

public class UpgradeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceInformation.invalidateCache();

        Environment environment = AppPreferences.getSelectedEnvironment(context);
        if (environment == null) {
            environment = Environment.PROD;
        }

        String fallbackUrl = null;
        Set<String> defaultMiddlewareUrls = environment.getDefaultMiddlewareUrls();
        if (!defaultMiddlewareUrls.isEmpty()) {
            // Takes whichever URL comes first in the set's iteration order and stops. The choice
            // is only predictable if the set keeps an order.
            for (String defaultMiddleWareUrl : defaultMiddlewareUrls) {
                fallbackUrl = defaultMiddleWareUrl;
                break;
            }
            MiscExtensionsKt.putSelectedMiddlewareUrl(context, fallbackUrl, environment);
        }
    }
}
