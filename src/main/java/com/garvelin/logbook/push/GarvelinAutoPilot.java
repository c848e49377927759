/*
 * Configures the Airship push SDK before it starts and wires the app's listeners into it once it
 * is ready. createAirshipConfigOptions builds the options the SDK reads when it starts, with
 * production mode switched on and a notification icon, accent colour and channel name.
 * onAirshipReady then creates one UrbanAirshipListeners instance and registers its notification,
 * push and channel listeners with the SDK. On Android 8.0 and later it also creates the system
 * notification channel that the options refer to.
 */
package com.garvelin.logbook.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.garvelin.logbook.R;
import com.garvelin.logbook.application.MyApplication;
import com.garvelin.logbook.receiver.UrbanAirshipListeners;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

public class GarvelinAutoPilot extends Autopilot
{
    /**
     * Null until onAirshipReady runs; the field keeps the listener set reachable for as long as
     * this autopilot object lives.
     */
    private UrbanAirshipListeners listeners;
    @Override
    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                .setProductionAppKey("AIRSHIP_APP_KEY_PLACEHOLDER")
                 .setProductionAppSecret("AIRSHIP_APP_SECRET_PLACEHOLDER")
                 .setDevelopmentAppKey("AIRSHIP_DEV_APP_KEY_PLACEHOLDER")
                 .setDevelopmentAppSecret("AIRSHIP_DEV_APP_SECRET_PLACEHOLDER")
                .setInProduction(true)
                .setDevelopmentLogLevel(3)
                .setProductionLogLevel(6)
                .setNotificationIcon(R.drawable.notif_icon)
                .setNotificationAccentColor(ContextCompat.getColor(context, R.color.actionPrimary)) //Notif Accent Color
                .setNotificationChannel("garvelinNotificationChannel")
                .build();
        return options;
    }

    @Override
    public void onAirshipReady(UAirship airship) {
        listeners  = new UrbanAirshipListeners(MyApplication.getApplication());

        // Push starts disabled here, but the listeners below are still registered.
        airship.getPushManager().setPushEnabled(false);
        airship.getPushManager().setNotificationListener(listeners.getNotificationListener());
        airship.getPushManager().addPushListener(listeners.getPushListener());
        airship.getChannel().addChannelListener(listeners.getChannelListener());
        // NotificationChannel exists only from API 26; older versions post without channels, so
        // nothing is created there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = UAirship.getApplicationContext().getString(R.string.notification_channel_name);
            // Must equal the id given to setNotificationChannel in the config, or Airship would
            // post to a channel that was never created.
            String channelId = "garvelinNotificationChannel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            NotificationManager notificationManager = (NotificationManager) UAirship.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Repeating this on every start is allowed: a channel that already exists under this
            // id keeps the settings the user gave it.
            notificationManager.createNotificationChannel(channel);
        }

    }


}
