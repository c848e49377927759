// Stand-in for the Airship SDK (not served by Maven Central): told when the channel is created or changes.
package com.urbanairship.channel;

public interface AirshipChannelListener {
    void onChannelCreated(String channelId);

    void onChannelUpdated(String channelId);
}
