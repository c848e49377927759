// Stand-in for the Airship SDK (not served by Maven Central): the push switches, kept in memory.
package com.urbanairship.push;

public class PushManager {
    private boolean pushEnabled;
    private boolean userNotificationsEnabled;

    public void setPushEnabled(boolean enabled) { pushEnabled = enabled; }
    public void setUserNotificationsEnabled(boolean enabled) { userNotificationsEnabled = enabled; }
}
