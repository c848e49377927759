// Stand-in for the Airship SDK (not served by Maven Central): this install's channel, named once.
package com.urbanairship.channel;

import java.util.UUID;

public class AirshipChannel {
    private final String id = UUID.randomUUID().toString();

    public String getId() { return id; }
}
