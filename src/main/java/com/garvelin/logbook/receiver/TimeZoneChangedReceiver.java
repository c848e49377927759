/*
 * Copies the time-zone id from the broadcast's "time-zone" extra into the stored GKUser. The user
 * is written back only when the stored zone is null or differs from the extra. A missing extra or
 * no stored user leaves preferences untouched.
 */
package com.garvelin.logbook.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.util.Logging;

import app.preferences.AppPreferences;

public class TimeZoneChangedReceiver extends BroadcastReceiver {
    private static final Logging logger = Logging.getLoggerForThisClass();
    private static final String TIME_ZONE_EXTRA = "time-zone";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getStringExtra(TIME_ZONE_EXTRA) == null) {
            return;
        }
        GKUser user = AppPreferences.getGKUser(context);
        if (user != null) {
            String time_zone = user.timeZone;
            // The null test comes first because calling equals on a null time zone would throw.
            if (time_zone == null || !time_zone.equals(intent.getStringExtra(TIME_ZONE_EXTRA))) {
                logger.d("Time zone changed to : " + intent.getStringExtra(TIME_ZONE_EXTRA));
                user.timeZone = intent.getStringExtra(TIME_ZONE_EXTRA);
                AppPreferences.setGKUser(context, user);
            }
        }
    }
}
