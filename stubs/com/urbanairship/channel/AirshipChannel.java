// Stand-in for the Airship SDK (not served by Maven Central): this install's channel, named once, with
// its tags kept in memory; listeners hear of each tag change.
package com.urbanairship.channel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AirshipChannel {
    private final String id = UUID.randomUUID().toString();
    private final Set<String> tags = new HashSet<>();
    private final List<AirshipChannelListener> listeners = new ArrayList<>();

    public String getId() { return id; }

    public void setTags(Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
        for (AirshipChannelListener l : listeners) l.onChannelUpdated(id);
    }

    public void addChannelListener(AirshipChannelListener listener) { listeners.add(listener); }
}
