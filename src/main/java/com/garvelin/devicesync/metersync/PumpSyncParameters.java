/*
 * Bundles everything read in one pump sync (the pump, its bolus, basal, reading, event and alarm
 * lists, and its settings) into final fields that keep the references passed in. The overrides
 * tell the sync base class which model classes this upload covers and which device it came from,
 * and they report a fixed answer for emptiness and device-time checks.
 */
package com.garvelin.devicesync.metersync;

import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKSyncDevice;
import com.garvelin.data.gkmodels.GKSyncEvent;
import com.garvelin.data.gkmodels.pumps.GKBasal;
import com.garvelin.data.gkmodels.pumps.GKBolus;
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus;
import com.garvelin.data.gkmodels.pumps.GKPump;
import com.garvelin.data.gkmodels.pumps.GKPumpAlarm;
import com.garvelin.data.gkmodels.pumps.GKPumpEvent;
import com.garvelin.data.gkmodels.pumps.GKPumpReading;
import com.garvelin.data.gkmodels.pumps.GKPumpSettings;
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal;
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal;
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Models a single upload, that may contain a holistic collection of data
 * from one synced pump.
 */
public class PumpSyncParameters extends DeviceClientSyncParameters {
    public final GKPump pump;
    public final List<GKBolus> boluses;
    public final List<GKBasal> basals;
    public final List<GKPumpReading> readings;
    public final List<GKPumpEvent> events;
    public final List<GKPumpAlarm> alarms;
    public final GKPumpSettings settings;

    public PumpSyncParameters(Date syncTime,
                              GKPump pump,
                              List<GKBolus> boluses,
                              List<GKBasal> basals,
                              List<GKPumpReading> readings,
                              List<GKPumpEvent> events,
                              List<GKPumpAlarm> alarms,
                              GKPumpSettings settings) {
		// The sync time goes into the inherited timestamp field rather than a field of this class.
		this.syncTimestamp = syncTime;
    this.pump = pump;
    this.boluses = boluses;
    this.basals = basals;
    this.readings = readings;
    this.events = events;
    this.alarms = alarms;
    this.settings = settings;
	}

  @Override
  public List<Class<? extends GKObject>> getSyncedClasses() {
    List<Class<? extends GKObject>> classes = new LinkedList<>();

    // The base class's classes come first, and everything is gathered in a new list so the list
    // the superclass returns is never appended to.
    classes.addAll(super.getSyncedClasses());
    classes.add(GKPump.class);
    classes.add(GKBolus.class);
    // The extended bolus type and the three basal subtypes are listed separately from the general
    // bolus and basal types.
    classes.add(GKExtendedBolus.class);
    classes.add(GKScheduledBasal.class);
    classes.add(GKSuspendBasal.class);
    classes.add(GKTemporaryBasal.class);
    classes.add(GKPumpReading.class);
    classes.add(GKPumpEvent.class);
    classes.add(GKPumpAlarm.class);
    classes.add(GKPumpSettings.class);
    classes.add(GKSyncEvent.class);

    return classes;
  }

  /**
   * The pump doubles as the sync device, so the returned value is the same object as the pump
   * field.
   */
  @Override
  public GKSyncDevice getDevice() {
    return this.pump;
  }

  @Override
  public boolean isDeviceTimeIncorrect() {
    return false;
  }

  /**
   * Returns false whatever the lists hold, even when every list is empty.
   */
  @Override
  public boolean isEmpty() {
    return false;
  }
}
