/*
 * Listener for notification events: opened, a foreground button action, a background button
 * action, dismissed and posted. The open and foreground-action methods return a boolean result to
 * the caller; the other three return nothing.
 */
package push.listener;

import com.urbanairship.push.NotificationActionButtonInfo;
import com.urbanairship.push.NotificationInfo;

public interface PushListener {

    boolean onNotificationOpened( NotificationInfo message );

    boolean onNotificationForegroundAction( NotificationInfo message, NotificationActionButtonInfo action );

    void onNotificationBackgroundAction( NotificationInfo message, NotificationActionButtonInfo action );

    void onNotificationDismissed( NotificationInfo message );

    void onNotificationPosted( NotificationInfo message );

}
