package com.priveren.ddcs.lillydevice.insulin;

import android.content.Context;

import device.parse.ExtendedRecordParser;

import io.reactivex.Observable;

import java.io.Serializable;

import app.insulin.Span;

/**
 * Main implementation class for the insulin pen device starter.
 *
 */
public class InsulinDeviceStarter extends InsulinPenManager {

    /**
     * Initialization constructor that will scan for the device nearby and then connect.
     *
     */
    public InsulinDeviceStarter(Context context) {
        super(context);
    }

    /**
     * Overloaded constructor to initialize the device with a given device reference.
     *
     * @param macAddress MAC address of the device to use.
     */
    public InsulinDeviceStarter(Context context, String macAddress) {
        super(context, macAddress);
    }

    /**
     * Combines the results of the setup steps; only the event stream result is passed on.
     */
    private static Boolean selectEventStreamResult(Serializable sessionStart, Serializable pendingConfig,
            Boolean eventStreams, Boolean racpStreams, Serializable deviceInfo, Serializable settings,
            Span clockSync) {
        // Only the event stream result is forwarded. The other arguments exist so that zip waits
        // for every step before emitting.
        return eventStreams;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Observable setupAfterConnect() {
        String deviceName = getDeviceName();

        // The profile must be set before the parser and the zip below, because both read it.
        // Without a device or a name, the default configuration is used.
        if(rxBleDevice != null && deviceName != null) {
            deviceProfile = InjectorConfigResolver.resolve(deviceName);
        } else {
            deviceProfile = InjectorConfig.getDefault();
        }
        contextParser = new ExtendedRecordParser(deviceProfile);
        addDeviceNames(deviceProfile.getStringTable());

        // zip emits once every source has emitted. Skipped steps (no event UUID, or data already
        // cached) supply a placeholder 1 instead. An error from any step fails the whole setup,
        // and a step that completes without emitting suppresses the result.
        return Observable.zip(
                getDeviceProfile().getEventUuid() != null ? sendSessionStart().toObservable() : Observable.just(Integer.valueOf(1)),
                getPendingConfig() != null ? Observable.just(Integer.valueOf(1)) : readPendingConfig().toObservable(),
                startEventStreams().toObservable(),
                startRacpStreams().toObservable(),
                getCachedDeviceInfo() != null ? Observable.just(Integer.valueOf(1)) : getDeviceInfo().toObservable(),
                getCurrentState() != null ? Observable.just(Integer.valueOf(1)) : readSettings().toObservable(),
                readClockSync().toObservable(),
                (sessionStart, pendingConfig, eventStreams, racpStreams, deviceInfo, settings, clockSync) ->
                        selectEventStreamResult((Serializable) sessionStart, (Serializable) pendingConfig,
                                (Boolean) eventStreams, (Boolean) racpStreams, (Serializable) deviceInfo,
                                (Serializable) settings, (Span) clockSync));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getDeviceNamePattern() {
        return "tempo-.*|tp.*";
    }


}
