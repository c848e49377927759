// Stand-in for the Airship SDK (not served by Maven Central): the push switches and the app's push and
// notification listeners (the app's own push.listener types) and the push token, kept in memory; a
// received push goes to each push listener (no notification is posted).
package com.urbanairship.push;

import java.util.ArrayList;
import java.util.List;

import push.listener.PushCallback;
import push.listener.PushListener;

public class PushManager {
    private boolean pushEnabled;
    private boolean userNotificationsEnabled;
    private PushListener notificationListener;
    private final List<PushCallback> pushListeners = new ArrayList<>();
    private String pushToken;

    public void setPushEnabled(boolean enabled) { pushEnabled = enabled; }
    public void setUserNotificationsEnabled(boolean enabled) { userNotificationsEnabled = enabled; }

    public void setNotificationListener(PushListener listener) { notificationListener = listener; }
    public void addPushListener(PushCallback listener) { pushListeners.add(listener); }

    public void setPushToken(String token) { pushToken = token; }

    public void onPushReceived(PushMessage message) {
        for (PushCallback l : new ArrayList<>(pushListeners)) l.onPushReceived(message, false);
    }
}
