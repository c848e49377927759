/*
 * Bundles the data from one CGM sync for the core sync code: the device, its glucose values, meter
 * readings, event lists, units and clock offset. getSyncedClasses lists which model classes have
 * data. It starts with the base class's entries, always includes GKCgm and ends with GKSyncEvent.
 * getDataForClass returns the matching collection for each class and hands unknown classes to
 * DeviceClientSyncParameters. Whether the device clock is wrong is judged from the stored offset
 * alone.
 */
package com.garvelin.devicesync.metersync;

import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKSyncDevice;
import com.garvelin.data.gkmodels.GKSyncEvent;
import com.garvelin.data.gkmodels.cgms.GKCgm;
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmExerciseEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmHealthEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmInsulinEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmMeterReading;
import com.garvelin.data.gkmodels.cgms.GKEgv;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.util.DateUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CgmSyncParameters extends DeviceClientSyncParameters {

    public GKCgm cgm;
    public List<GKEgv> egvs;
    public List<GKCgmMeterReading> cgmMeterReadings;
    public List<GKCgmCarbsEvent> carbsEvents;
    public List<GKCgmExerciseEvent> exerciseEvents;
    public List<GKCgmHealthEvent> healthEvents;
    public List<GKCgmInsulinEvent> insulinEvents;
    public BloodGlucoseUnits units;

    // Device time offset in seconds
    public int timeOffsetSeconds;

    public long modificationTime;

    /**
     * Stores the caller's lists as given, without copying, so later changes to them are seen here.
     * syncTimestamp is the inherited field, and timeOffset is taken in seconds.
     */
    public CgmSyncParameters(GKCgm cgm, List<GKEgv> egvs, List<GKCgmMeterReading> cgmMeterReadings,
                             List<GKCgmCarbsEvent> carbsEvents, List<GKCgmExerciseEvent> exerciseEvents,
                             List<GKCgmHealthEvent> healthEvents, List<GKCgmInsulinEvent> insulinEvents,
                             long modificationTime, Date syncTimestamp, BloodGlucoseUnits units, int timeOffset) {
        this.cgm = cgm;
        this.egvs = egvs;
        this.cgmMeterReadings = cgmMeterReadings;
        this.carbsEvents = carbsEvents;
        this.exerciseEvents = exerciseEvents;
        this.healthEvents = healthEvents;
        this.insulinEvents = insulinEvents;
        this.modificationTime = modificationTime;
        this.syncTimestamp = syncTimestamp;
        this.units = units;
        this.timeOffsetSeconds = timeOffset;
    }

    @Override
    public Collection<? extends GKObject> getDataForClass(Class c) {
        if (c.equals(GKCgm.class)) {
            return Collections.singletonList(cgm);
        } else if (c.equals(GKCgmMeterReading.class)) {
            return cgmMeterReadings;
        } else if (c.equals(GKCgmCarbsEvent.class)) {
            return carbsEvents;
        } else if (c.equals(GKCgmExerciseEvent.class)) {
            return exerciseEvents;
        } else if (c.equals(GKCgmHealthEvent.class)) {
            return healthEvents;
        } else if (c.equals(GKCgmInsulinEvent.class)) {
            return insulinEvents;
        } else if (c.equals(GKEgv.class)) {
            return egvs;
        } else {
            return super.getDataForClass(c);
        }
    }

    @Override
    public List<Class<? extends GKObject>> getSyncedClasses() {
        // Builds a new list on each call: base entries first, then GKCgm, then only the categories
        // whose lists are non-null and non-empty, then GKSyncEvent. For example, with only egvs
        // filled, the result ends GKCgm, GKEgv, GKSyncEvent.
        List<Class<? extends GKObject>> res = new LinkedList<Class<? extends GKObject>>();
        res.addAll(super.getSyncedClasses());
        res.add(GKCgm.class);
        if (cgmMeterReadings != null && !cgmMeterReadings.isEmpty()) {
            res.add(GKCgmMeterReading.class);
        }
        if (carbsEvents != null && !carbsEvents.isEmpty()) {
            res.add(GKCgmCarbsEvent.class);
        }
        if (exerciseEvents != null && !exerciseEvents.isEmpty()) {
            res.add(GKCgmExerciseEvent.class);
        }
        if (healthEvents != null && !healthEvents.isEmpty()) {
            res.add(GKCgmHealthEvent.class);
        }
        if (insulinEvents != null && !insulinEvents.isEmpty()) {
            res.add(GKCgmInsulinEvent.class);
        }
        if (egvs != null && !egvs.isEmpty()) {
            res.add(GKEgv.class);
        }
        res.add(GKSyncEvent.class);

        return res;
    }

    @Override
    public boolean isDeviceTimeIncorrect() {
        // Converts seconds to milliseconds. The long literal keeps the product from overflowing
        // int, which would happen past 2,147,483 seconds. An offset of 300 seconds becomes 300000
        // ms.
        return DateUtil.isGreaterThanFiveMinutes(timeOffsetSeconds * 1000L);
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty unconditionally, even when every data list is null or empty.
        return false;
    }

    @Override
    public GKSyncDevice getDevice() {
        return cgm;
    }
}
