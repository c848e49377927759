/*
 * Callback that receives a push message and whether a notification was posted.
 */
package push.listener;

import com.urbanairship.push.PushMessage;

public interface PushCallback {

    void onPushReceived( PushMessage message, boolean notificationPosted );

}
