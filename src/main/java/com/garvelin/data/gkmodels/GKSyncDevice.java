/*
 * Declares the getters that GKSyncEvent.create reads, getSource and getSourceType, along with
 * identity, model, last-sync and upload-status accessors.
 */
package com.garvelin.data.gkmodels;

import java.util.Date;

public interface GKSyncDevice {

    String getBrand();
    String getReferenceDeviceId();
    String getSerialNumber();
    String getModel();
    String getSource();
    SourceType getSourceType();
    Date getLastSyncTimestamp();

    boolean isActivelyUploaded();

}
