/*
 * Contract for a component that sends health alerts to registered callbacks as
 * EvSystemHealthAlertUpdate events. It reads free space through an injected DiskSpaceProvider,
 * takes periodic ticks from an IntervalSource and is told when the app comes to the foreground.
 */
package com.garvelin.dexcomlibrary.componentinterface.systemhealth;

import com.garvelin.dexcomlibrary.componentinterface.time.IntervalSource;

public interface SystemHealthChecker
{
    interface SystemHealthAlertUpdateCallback
    {
        void evAlertData(EvSystemHealthAlertUpdate data);
    }

    void registerAlertUpdateCallback(SystemHealthAlertUpdateCallback callback);
    void unregisterAlertUpdateCallback(SystemHealthAlertUpdateCallback callback);

    void setDiskSpaceProvider(DiskSpaceProvider diskSpaceProvider);

    void onAppEnteredForeground();

    void setHeartBeatSource(IntervalSource heartBeatSource);

    boolean isDiskSpaceCriticallyLow();
}
