// Stand-in for the pump-link SDK (no registry serves it): the callbacks a read reports to.
package com.garvelin.devicesync.minimed.ddms.deviceportreader;

public interface DeviceListener {

    void deviceUpdatePhase(int newPhase, String newPhaseStr);

    void deviceUpdateProgress(int percentComplete);

    void deviceUpdateState(int newState, String newStateStr);

    long getLastGlucoseHistoryPageNumber(String prodNum, String snapshotPart);

    long getLastHistoryPageNumber(String prodNum, String snapshotPart);

    long getRequestPartialGlucoseHistoryPageNumber(String prodNum, String snapshotPart);

    long getRequestPartialHistoryPageNumber(String prodNum, String snapshotPart);

    void allowDeviceOperation(DevicePortReader device) throws ConnectToPumpException;

    boolean isHaltRequested();
}
