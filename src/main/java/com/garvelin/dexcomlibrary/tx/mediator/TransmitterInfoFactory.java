/*
 * Builds a TransmitterInfo snapshot from a transmitter's id, its clock sync and three parsed
 * version responses. The snapshot is stamped with the current system time and always marked as
 * having details available. Its activation time is the system time that matches transmitter time
 * zero under the given sync. Every response object is dereferenced, so none may be null.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TransmitterInfo;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.profile.FirmwareVersionResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionExtendedResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionResponse;

public final class TransmitterInfoFactory
{
  // Private Constructor
  private TransmitterInfoFactory()
  {
  }
  // Helper Methods
  private static SystemTime calculateActivatedOn(final TransmitterSyncTime syncTime)
  {
    // Converting transmitter time 0 through the sync gives the system time at which the
    // transmitter clock read zero, and this is used as the activation time.
    final TransmitterTime activatedOn = new TransmitterTime(0L);

    return TransmitterSyncTime.convertSystemTime(syncTime, activatedOn);
  }
  // Create
  public static TransmitterInfo create(final TransmitterId transmitterId,
                                       final TransmitterSyncTime syncTime,
                                       final TransmitterVersionResponse transmitterVersionResponse,
                                       final TransmitterVersionExtendedResponse transmitterVersionExtendedResponse,
                                       final FirmwareVersionResponse firmwareVersionResponse)
  {
    final TransmitterInfo.Builder builder = new TransmitterInfo.Builder();
    final SystemTime systemTime = SystemTime.getCurrentSystemTime();
    // This is always true for info built here. TransmitterInfoStrategy skips its requests when
    // ConnectData reports details available.
    final boolean detailsAvailable = true;

    // Fields come from three sources: the basic version response supplies versions, software
    // number and day limits. The extended response supplies session days and feature flags. The
    // firmware response supplies firmware, hardware and chip identifiers.
    return builder.setSystemTime(systemTime)
                  .setTransmitterId(transmitterId)
                  .setDetailsAvailable(detailsAvailable)
                  .setActivatedOn(calculateActivatedOn(syncTime))
                  .setTransmitterVersion(transmitterVersionResponse.getTransmitterVersion())
                  .setSoftwareNumber(transmitterVersionResponse.getSoftwareNumber())
                  .setStorageTimeDays(transmitterVersionResponse.getStorageTimeDays())
                  .setApiVersion(transmitterVersionResponse.getApiVersion())
                  .setMaxRuntimeDays(transmitterVersionResponse.getMaxRuntimeDays())
                  .setMaxStorageTimeDays(transmitterVersionResponse.getMaxStorageTimeDays())
                  .setSessionTimeDays(transmitterVersionExtendedResponse.getSessionTimeDays())
                  .setFeatureFlags(transmitterVersionExtendedResponse.getFeatureFlags())
                  .setCgmProcessorFirmwareVersion(firmwareVersionResponse.getCgmProcessorFirmwareVersion())
                  .setBleRadioFirmwareVersion(firmwareVersionResponse.getBleRadioFirmwareVersion())
                  .setHardwareVersion(firmwareVersionResponse.getHardwareVersion())
                  .setBleSoftDeviceVersion(firmwareVersionResponse.getBleSoftDeviceVersion())
                  .setNordicAsicHwId(firmwareVersionResponse.getNordicAsicHwId())
                  .build();
  }
}
