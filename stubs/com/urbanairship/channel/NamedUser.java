// Stand-in for the Airship SDK (not served by Maven Central): the user id the channel is tied to.
package com.urbanairship.channel;

public class NamedUser {
    private String id;

    public void setId(String id) { this.id = id; }
}
