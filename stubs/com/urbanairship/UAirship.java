// Stand-in for the Airship SDK (not served by Maven Central): the one shared instance with its push
// settings, channel and named user, kept in memory. takeOff keeps the config and hands the instance to
// the autopilot; nothing is registered with a server.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.channel.AirshipChannel;
import com.urbanairship.channel.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {
    private static final UAirship SHARED = new UAirship();
    private static Context applicationContext;

    private final PushManager pushManager = new PushManager();
    private final AirshipChannel channel = new AirshipChannel();
    private final NamedUser namedUser = new NamedUser();
    private AirshipConfigOptions configOptions;

    public static UAirship shared() { return SHARED; }

    public static void takeOff(Application application, AirshipConfigOptions options, Autopilot autopilot) {
        applicationContext = application.getApplicationContext();
        SHARED.configOptions = options;
        if (autopilot != null) autopilot.onAirshipReady(SHARED);
    }

    public static Context getApplicationContext() { return applicationContext; }

    public PushManager getPushManager() { return pushManager; }
    public AirshipChannel getChannel() { return channel; }
    public NamedUser getNamedUser() { return namedUser; }
}
