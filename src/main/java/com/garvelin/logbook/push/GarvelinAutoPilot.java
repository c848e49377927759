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

/**
 * Airship autopilot: supplies the config at startup and, once Airship is ready, attaches the app's
 * listeners and creates the notification channel.
 */
public class GarvelinAutoPilot extends Autopilot
{
    private UrbanAirshipListeners listeners;
    @Override
    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        // The channel id string given below must stay equal to channelId in onAirshipReady.
        AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                .e0("AIRSHIP_APP_KEY_PLACEHOLDER")
                 .f0("AIRSHIP_APP_SECRET_PLACEHOLDER")
                 .r0("AIRSHIP_DEV_APP_KEY_PLACEHOLDER")
                 .s0("AIRSHIP_DEV_APP_SECRET_PLACEHOLDER")
                .l0(true)
                .g0(3)
                .t0(6)
                .p0(R.drawable.notif_icon)
                .n0(ContextCompat.getColor(context, R.color.actionPrimary)) //Notif Accent Color
                .o0("garvelinNotificationChannel")
                .N();
        return options;
    }

    @Override
    public void onAirshipReady(UAirship airship) {
        // Kept in a field so the listener objects stay reachable from this instance after setup.
        listeners  = new UrbanAirshipListeners(MyApplication.getApplication());

        airship.x().W(false);
        airship.x().U(listeners.getNotificationListener());
        airship.x().s(listeners.getPushListener());
        airship.l().v(listeners.getChannelListener());
        // NotificationChannel exists only from API 26. Calling createNotificationChannel again
        // with the same id does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = UAirship.k().getString(R.string.notification_channel_name);
            String channelId = "garvelinNotificationChannel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            NotificationManager notificationManager = (NotificationManager) UAirship.k().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

    }


}
