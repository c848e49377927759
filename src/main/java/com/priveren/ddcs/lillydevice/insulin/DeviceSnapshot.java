/*
 * Serializable container that bundles three maps, a device state, device info, a sample span and a
 * list of readings from one device read. It is built once through the constructor and read only
 * through getters. Serialization succeeds only if every contained object is itself serializable.
 */
package com.priveren.ddcs.lillydevice.insulin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import com.priveren.ddcs.lillydevice.common.DeviceInfo2;

import app.insulin.Span;

public class DeviceSnapshot implements Serializable {
    private Map first;
    private Map second;
    private Map third;
    private DeviceState state;
    private DeviceInfo2 settings;
    private Span sample;
    private ArrayList readings;

    /**
     * Package-private, so snapshots are created only inside this package. Arguments are stored
     * exactly as given, with no null checks or copies.
     */
    DeviceSnapshot(Map first, Map second, Map third, DeviceState state, DeviceInfo2 settings, Span sample, ArrayList readings) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.state = state;
        this.settings = settings;
        this.sample = sample;
        this.readings = readings;
    }

    public Map getThird() {
        return this.third;
    }

    public Span getSample() {
        return this.sample;
    }

    public DeviceInfo2 getSettings() {
        return this.settings;
    }

    public Map getSecond() {
        return this.second;
    }

    public DeviceState getState() {
        return this.state;
    }

    public Map getFirst() {
        return this.first;
    }

    /**
     * Returns the stored list itself, so callers that modify it change this snapshot.
     */
    public ArrayList getReadings() {
        return this.readings;
    }
}
