// Stand-in for the Airship SDK (not served by Maven Central): the app's hook that gives the config
// for takeOff and is told when the shared instance is ready.
package com.urbanairship;

import android.content.Context;

public abstract class Autopilot {
    public AirshipConfigOptions createAirshipConfigOptions(Context context) { return null; }

    public void onAirshipReady(UAirship airship) {}
}
