/*
 * Pairs a stored sync device type with its last sync time, which is kept as an ISO 8601 GMT string
 * and parsed on demand.
 */
package com.garvelin.library.models;

import com.garvelin.localpersistence.StoredSyncDeviceType;
import com.garvelin.util.DateUtil;

import java.util.Date;

public class SyncDeviceListModel {
  private StoredSyncDeviceType mStoredSyncDeviceType;
  private String mLastSyncTimestamp;


  public SyncDeviceListModel(StoredSyncDeviceType deviceType, String lastSyncTimestamp) {
    mStoredSyncDeviceType = deviceType;
    mLastSyncTimestamp = lastSyncTimestamp;
  }

  public Date getLastSyncTimestampAsDate() {
    // Parses on every call, so a value set through setLastSyncTimestamp shows up on the next call.
    return DateUtil.parseDateFromISO8601GmtString(mLastSyncTimestamp);
  }

  public String getLastSyncTimestamp() {
    return mLastSyncTimestamp;
  }

  public StoredSyncDeviceType getStoredSyncDeviceType() {
    return mStoredSyncDeviceType;
  }

  public void setLastSyncTimestamp(String lastSyncTimestamp) {
    mLastSyncTimestamp = lastSyncTimestamp;
  }
}
