/*
 * Carries the results of one meter sync (the meter record, its readings, medications and food
 * entries, the rejected-reading count, the clock offset and the units) and lets them pass across
 * Android Parcel boundaries. Every public constructor except the copy constructor chains to the
 * eight-argument one, which sets the default flags; the others add the optional lists, a hypo
 * detection result or meter-time correction fields on top. writeToParcel and the private Parcel
 * constructor must keep exactly the same field order, because a Parcel carries no field names.
 * Consumers query the payload by model class through getDataForClass and getSyncedClasses, which
 * route GKMedication subtypes through one mixed meterMedications list.
 */
package com.garvelin.devicesync.metersync;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKSyncDevice;
import com.garvelin.data.gkmodels.GKSyncEvent;
import com.garvelin.data.gkmodels.meds.GKInjectableMedication;
import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.gkmodels.meds.GKOralMedication;
import com.garvelin.data.gkmodels.meds.GKOtherMedication;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.util.HypoDetectionUtility;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.CollectionUtility;
import com.garvelin.util.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.belnozo.easyparcel.Parcelables;

public class MeterSyncParameters extends DeviceClientSyncParameters {
    /**
     * Android finds this static field by the name CREATOR when rebuilding the object from a
     * Parcel, so the name must not change.
     */
    public static final Parcelable.Creator<MeterSyncParameters> CREATOR = new Parcelable.Creator<MeterSyncParameters>() {
        @Override
        public MeterSyncParameters createFromParcel(Parcel in) {
            return new MeterSyncParameters(in);
        }

        @Override
        public MeterSyncParameters[] newArray(int size) {
            return new MeterSyncParameters[size];
        }
    };
    /**
     * The fields declared final here are set only by the constructors.
     */
    public final GKMeter gkMeter;
    public final BloodGlucoseUnits units;
    public final long modificationTime;
    public final int totalRejectedReadings;
    /**
     * Left null by the constructors that take no such argument.
     */
    public List<GKReading> meterReadings;
    /**
     * Holds a mix of GKMedication subclasses; parcelling and getDataForClass split it by runtime
     * type.
     */
    public List<GKMedication> meterMedications;
    public List<GKFood> meterFoods;
    public boolean forceMeterUpdate;
    public TransportType transportType;
    public boolean mShouldAutoSetMeterTime;
    public boolean mShouldNotifyUser;
    /**
     * This and mFixedMeterTime stay null unless the meter-time constructor supplies them.
     */
    public Date mOldMeterTime;
    public Date mFixedMeterTime;
    /**
     * Read by isDeviceTimeIncorrect to judge the meter clock.
     */
    public final long timeOffset;

    /**
     * Base constructor that the other non-copy public constructors chain to; it leaves
     * meterMedications, meterFoods and hypoDetectionResult unset and turns on user notification by
     * default.
     */
    public MeterSyncParameters(Date syncTimestamp, GKMeter gkMeter, List<GKReading> meterReadings, int totalRejectedReadings,
                               long modificationTime, long timeOffset, BloodGlucoseUnits units, TransportType transportType) {
        this.syncTimestamp = syncTimestamp;
        this.gkMeter = gkMeter;
        this.meterReadings = meterReadings;
        this.totalRejectedReadings = totalRejectedReadings;
        this.modificationTime = modificationTime;
        this.timeOffset = timeOffset;
        this.units = units;
        this.transportType = transportType;
        this.mShouldAutoSetMeterTime = false;
        this.mShouldNotifyUser = true;
        this.mOldMeterTime = null;
        this.mFixedMeterTime = null;
        this.forceMeterUpdate = false;
    }

    public MeterSyncParameters(Date syncTimestamp, GKMeter gkMeter, List<GKReading> meterReadings, int totalRejectedReadings,
                               long modificationTime, long timeOffset, BloodGlucoseUnits units, TransportType transportType,
                               HypoDetectionUtility.HypoDetectionResult hypoDetectionResult) {
        this(syncTimestamp, gkMeter, meterReadings, totalRejectedReadings, modificationTime, timeOffset, units, transportType);
        // hypoDetectionResult is inherited from the superclass; the flag assignments after it
        // repeat the defaults already set by the chained constructor.
        this.hypoDetectionResult = hypoDetectionResult;
        this.mShouldAutoSetMeterTime = false;
        this.mShouldNotifyUser = true;
        this.mOldMeterTime = null;
        this.mFixedMeterTime = null;
    }

    public MeterSyncParameters(Date syncTimestamp, GKMeter gkMeter, List<GKReading> meterReadings,
                               List<GKMedication> meterMedications, List<GKFood> mealMarkEvents, int totalRejectedReadings,
                               long modificationTime, long timeOffset, BloodGlucoseUnits units, TransportType transportType) {
        this(syncTimestamp, gkMeter, meterReadings, totalRejectedReadings, modificationTime,
                timeOffset, units, transportType);
        // The medication and food lists are stored as given, so null stays null and isEmpty and
        // getSyncedClasses treat it as no data.
        this.meterMedications = meterMedications;
        this.meterFoods = mealMarkEvents;
        this.mShouldAutoSetMeterTime = false;
        this.mShouldNotifyUser = true;
        this.mOldMeterTime = null;
        this.mFixedMeterTime = null;
    }

    public MeterSyncParameters(Date syncTimestamp, GKMeter gkMeter, List<GKReading> meterReadings,
                               List<GKMedication> meterMedications, List<GKFood> mealMarkEvents, int totalRejectedReadings,
                               long modificationTime, long timeOffset, BloodGlucoseUnits units, TransportType transportType,
                               boolean shouldAutoSetMeterTime, Date oldMeterTime, Date fixedMeterTime) {
        this(syncTimestamp, gkMeter, meterReadings, totalRejectedReadings, modificationTime,
                timeOffset, units, transportType);
        this.meterMedications = meterMedications;
        this.meterFoods = mealMarkEvents;
        // Only this constructor takes the auto-set flag and both meter times from the caller.
        this.mShouldAutoSetMeterTime = shouldAutoSetMeterTime;
        this.mShouldNotifyUser = true;
        this.mOldMeterTime = oldMeterTime;
        this.mFixedMeterTime = fixedMeterTime;
    }

    /**
     * Assignment copies references, so both objects share the same lists, meter and Date
     * instances.
     */
    public MeterSyncParameters(MeterSyncParameters meterSyncParameters) {
        this.syncTimestamp = meterSyncParameters.syncTimestamp;
        this.gkMeter = meterSyncParameters.gkMeter;
        this.meterReadings = meterSyncParameters.meterReadings;
        this.meterMedications = meterSyncParameters.meterMedications;
        this.meterFoods = meterSyncParameters.meterFoods;
        this.totalRejectedReadings = meterSyncParameters.totalRejectedReadings;
        this.modificationTime = meterSyncParameters.modificationTime;
        this.timeOffset = meterSyncParameters.timeOffset;
        this.mShouldAutoSetMeterTime = meterSyncParameters.mShouldAutoSetMeterTime;
        this.mShouldNotifyUser = meterSyncParameters.mShouldNotifyUser;
        this.mOldMeterTime = meterSyncParameters.mOldMeterTime;
        this.mFixedMeterTime = meterSyncParameters.mFixedMeterTime;
        this.units = meterSyncParameters.units;
        this.hypoDetectionResult = meterSyncParameters.hypoDetectionResult;
        this.forceMeterUpdate = meterSyncParameters.forceMeterUpdate;
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; any change to one method must be
     * mirrored in the other.
     */
    private MeterSyncParameters(Parcel in) {
        super();
        this.syncTimestamp = (Date) in.readSerializable();
        this.gkMeter = in.readParcelable(GKMeter.class.getClassLoader());
        // The lists start new and empty, so a list written as null comes back as an empty list.
        this.meterReadings = new ArrayList<>();
        in.readTypedList(this.meterReadings, Parcelables.getCreator(GKReading.class));
        readMeterMedicationsFromParcel(in);
        this.meterFoods = new ArrayList<>();
        in.readTypedList(this.meterFoods, GKFood.CREATOR);
        this.totalRejectedReadings = in.readInt();
        this.modificationTime = in.readLong();
        this.timeOffset = in.readLong();
        // Booleans travel as ints, with 1 meaning true and anything else false.
        this.mShouldAutoSetMeterTime = in.readInt() == 1;
        this.mShouldNotifyUser = in.readInt() == 1;
        this.mOldMeterTime = (Date) in.readSerializable();
        this.mFixedMeterTime = (Date) in.readSerializable();
        this.units = (BloodGlucoseUnits) in.readSerializable();
        this.hypoDetectionResult = (HypoDetectionUtility.HypoDetectionResult) in.readParcelable(HypoDetectionUtility.HypoDetectionResult.class.getClassLoader());
        // Read last because writeToParcel writes it last.
        this.forceMeterUpdate = in.readInt() == 1;
    }

    /**
     * Filter meter medications based on their inner type
     *
     * @param medClass the exact medication class to keep
     * @return list of GKMedication in the parameters that is of similar type
     */
    private Collection<GKMedication> filterMeterMedications(final Class<? extends GKMedication> medClass) {
        // Matches the exact runtime class, not subclasses, so asking for a superclass does not
        // return its subtype instances.
        return CollectionUtility.filter(meterMedications,
                gkMedication -> gkMedication.getClass().equals(medClass));
    }

    private void readMeterMedicationsFromParcel(Parcel in) {
        this.meterMedications = new LinkedList<>();
        List<GKInjectableMedication> injectableMeds = new LinkedList<>();
        List<GKInsulin> insulinMeds = new LinkedList<>();
        List<GKOralMedication> oralMeds = new LinkedList<>();
        List<GKOtherMedication> otherMeds = new LinkedList<>();
        // The four typed lists are read in the order writeMeterMedicationsToParcel writes them:
        // injectable, insulin, oral, other.
        in.readTypedList(injectableMeds, Parcelables.getCreator(GKInjectableMedication.class));
        in.readTypedList(insulinMeds, Parcelables.getCreator(GKInsulin.class));
        in.readTypedList(oralMeds, Parcelables.getCreator(GKOralMedication.class));
        in.readTypedList(otherMeds, Parcelables.getCreator(GKOtherMedication.class));
        // The rebuilt list is grouped by type, so interleaved order is not kept: [oral A, insulin
        // B] comes back as [insulin B, oral A].
        this.meterMedications.addAll(injectableMeds);
        this.meterMedications.addAll(insulinMeds);
        this.meterMedications.addAll(oralMeds);
        this.meterMedications.addAll(otherMeds);
    }

    private void writeMeterMedicationsToParcel(Parcel dest) {
        if (this.meterMedications == null) {
            // readMeterMedicationsFromParcel always reads four lists, so four empty ones are written.
            for (int i = 0; i < 4; i++) {
                dest.writeTypedList((List<GKMedication>) null);
            }
            return;
        }
        List<GKInjectableMedication> injectableMeds = new LinkedList<>();
        List<GKInsulin> insulinMeds = new LinkedList<>();
        List<GKOralMedication> oralMeds = new LinkedList<>();
        List<GKOtherMedication> otherMeds = new LinkedList<>();
        // Each medication goes into the first type it matches in this order; one matching none of
        // the four is not written.
        for (GKMedication med : this.meterMedications) {
            if (med instanceof GKInjectableMedication) {
                injectableMeds.add((GKInjectableMedication) med);
            } else if (med instanceof GKInsulin) {
                insulinMeds.add((GKInsulin) med);
            } else if (med instanceof GKOralMedication) {
                oralMeds.add((GKOralMedication) med);
            } else if (med instanceof GKOtherMedication) {
                otherMeds.add((GKOtherMedication) med);
            }
        }
        // Always writes four lists, even empty ones, so the reader's fixed count of four lists
        // stays aligned.
        dest.writeTypedList(injectableMeds);
        dest.writeTypedList(insulinMeds);
        dest.writeTypedList(oralMeds);
        dest.writeTypedList(otherMeds);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public Collection<? extends GKObject> getDataForClass(Class objectClass) {
        if (objectClass.equals(GKMeter.class)) {
            // The meter is always returned as a single-element list, even if gkMeter is null.
            return Collections.singletonList(gkMeter);
        } else if (objectClass.equals(GKReading.class)) {
            return this.meterReadings;
        } else if (objectClass.equals(GKFood.class)) {
            return this.meterFoods;
        } else if (GKMedication.class.isAssignableFrom(objectClass)) {
            return filterMeterMedications(objectClass);
        } else {
            return super.getDataForClass(objectClass);
        }
    }

    @Override
    public GKSyncDevice getDevice() {
        // The meter itself is the synced device.
        return gkMeter;
    }

    @Override
    public List<Class<? extends GKObject>> getSyncedClasses() {
        // Puts the superclass classes first, then the meter, the non-empty data types, and the
        // sync event last.
        List<Class<? extends GKObject>> syncedClasses = new LinkedList<>();
        syncedClasses.addAll(super.getSyncedClasses());
        syncedClasses.add(GKMeter.class);
        if (this.meterReadings != null && !this.meterReadings.isEmpty()) {
            syncedClasses.add(GKReading.class);
        }
        if (this.meterFoods != null && !this.meterFoods.isEmpty()) {
            syncedClasses.add(GKFood.class);
        }
        if (this.meterMedications != null && !this.meterMedications.isEmpty()) {
            // All four medication types are listed whenever any medication exists, even when only
            // one type is present.
            syncedClasses.add(GKInjectableMedication.class);
            syncedClasses.add(GKInsulin.class);
            syncedClasses.add(GKOralMedication.class);
            syncedClasses.add(GKOtherMedication.class);
        }
        syncedClasses.add(GKSyncEvent.class);
        return syncedClasses;
    }

    @Override
    public boolean isDeviceTimeIncorrect() {
        // The decision rests on timeOffset alone and is made by DateUtil.isGreaterThanFiveMinutes.
        return DateUtil.isGreaterThanFiveMinutes(this.timeOffset);
    }

    @Override
    public boolean isEmpty() {
        // Only readings, foods and medications count, and null counts as empty; the meter record
        // does not, so no readings, null foods and an empty medication list give true.
        return (this.meterReadings == null || meterReadings.isEmpty()) && (this.meterFoods == null || this.meterFoods.isEmpty()) && (this.meterMedications == null || this.meterMedications.isEmpty());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the Parcel constructor reads back field for field.
        dest.writeSerializable(this.syncTimestamp);
        dest.writeParcelable(this.gkMeter, flags);
        dest.writeTypedList(this.meterReadings);
        // Medications are written as four typed lists rather than one, so they can be rebuilt with
        // each subtype's own creator.
        writeMeterMedicationsToParcel(dest);
        dest.writeTypedList(this.meterFoods);
        dest.writeInt(this.totalRejectedReadings);
        dest.writeLong(this.modificationTime);
        dest.writeLong(this.timeOffset);
        dest.writeInt(this.mShouldAutoSetMeterTime ? 1 : 0);
        dest.writeInt(this.mShouldNotifyUser ? 1 : 0);
        dest.writeSerializable(this.mOldMeterTime);
        dest.writeSerializable(this.mFixedMeterTime);
        dest.writeSerializable(this.units);
        dest.writeParcelable(this.hypoDetectionResult, flags);
        dest.writeInt(this.forceMeterUpdate ? 1 : 0);
    }
}
