// Stand-in for the Airship push SDK (not served by Maven Central): a received push, as the app's
// push listeners read it.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    /** Key of the alert text in the push bundle. */
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle == null ? new Bundle() : pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString(EXTRA_ALERT);
    }

    public Bundle getPushBundle() {
        return new Bundle(pushBundle);
    }

    @Override
    public String toString() {
        return "PushMessage{" + pushBundle + "}";
    }
}
