// Stand-in for the Airship SDK's Firebase integration (not served by Maven Central): hands a Firebase
// message to the shared instance's push listeners as a PushMessage, and keeps the new registration token.
package com.urbanairship.push.fcm;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

import java.util.Map;

public final class AirshipFirebaseIntegration {
    private AirshipFirebaseIntegration() {}

    public static void processMessageSync(Context context, RemoteMessage message) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : message.getData().entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        UAirship.shared().getPushManager().onPushReceived(new PushMessage(bundle));
    }

    public static void processNewToken(Context context, String token) {
        UAirship.shared().getPushManager().setPushToken(token);
    }
}
