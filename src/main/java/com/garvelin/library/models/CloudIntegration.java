/*
 * Plain public-field record of one cloud device integration's sync details.
 */
package com.garvelin.library.models;

public class CloudIntegration {
    public String serialNumber;
    public String name;
    public String lastSyncTimestamp;
    public Boolean connected;
    public String status;

}
