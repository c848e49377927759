/*
 * Moves GKDailyInsulinSummary in and out of an Android Parcel in a fixed order: record fields, an
 * optional pump timestamp, pumpGuid, then the three insulin totals as doubles. writeToParcel and
 * readFromParcel must keep that order in step. The nested creator fills a new instance through
 * Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKDailyInsulinSummary_EasyParcelParceler implements Parceler<GKDailyInsulinSummary> {

    private static final GKDailyInsulinSummaryCreator CREATOR = new GKDailyInsulinSummaryCreator();

    @Override
    public void readFromParcel(GKDailyInsulinSummary object, Parcel parcel) {
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        // A stored byte of 1 becomes true; any other byte becomes false.
        object.softDeleted = parcel.readByte() == 1;
        object.updatedByClient = parcel.readByte() == 1;
        object.syncTimestamp = parcel.readString();
        // The cast fails with ClassCastException if the serialized object is not a Logging.
        object.logger = (Logging) parcel.readSerializable();
        // Only when the flag byte is 1 does an epoch-millis long follow; a 0 flag leaves
        // pumpTimestamp null and reads nothing more for it.
        if (parcel.readByte() == 1) {
            long _pumpTimestamp = parcel.readLong();
            object.pumpTimestamp = new Date(_pumpTimestamp);
        } else {
            object.pumpTimestamp = null;
        }
        object.pumpGuid = parcel.readString();
        // The totals are read as doubles, matching writeDouble below; reading them as floats would
        // shift every later read.
        object.totalInsulin = parcel.readDouble();
        object.totalBasal = parcel.readDouble();
        object.totalBolus = parcel.readDouble();
    }

    @Override
    public void writeToParcel(GKDailyInsulinSummary object, Parcel dest, int flags) {
        dest.writeString(object.guid);
        dest.writeLong(object.updatedAt);
        dest.writeByte((byte) (object.softDeleted ? 1 : 0));
        dest.writeByte((byte) (object.updatedByClient ? 1 : 0));
        dest.writeString(object.syncTimestamp);
        dest.writeSerializable(object.logger);
        // The presence byte precedes the millis so the reader knows whether to consume a long.
        dest.writeByte((byte) (object.pumpTimestamp != null ? 1 : 0));
        if (object.pumpTimestamp != null) {
            dest.writeLong(object.pumpTimestamp.getTime());
        }
        dest.writeString(object.pumpGuid);
        dest.writeDouble(object.totalInsulin);
        dest.writeDouble(object.totalBasal);
        dest.writeDouble(object.totalBolus);
    }

    @Override
    public Parcelable.Creator<GKDailyInsulinSummary> getCreator() {
        return CREATOR;
    }

    /**
     * Creates a GKDailyInsulinSummary by filling a new no-argument instance from the Parcel, and
     * makes typed arrays for Parcel array reads.
     */
    private static class GKDailyInsulinSummaryCreator implements Parcelable.Creator<GKDailyInsulinSummary> {

        @Override
        public GKDailyInsulinSummary createFromParcel(Parcel parcel) {
            GKDailyInsulinSummary object = new GKDailyInsulinSummary();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        @Override
        public GKDailyInsulinSummary[] newArray(int size) {
            return new GKDailyInsulinSummary[size];
        }
    }
}
