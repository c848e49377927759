/*
 * Writes a GKOrder to an Android Parcel and reads it back: first the base fields, in the same
 * order as the other parcelers, then the order fields. The reader must mirror the writer step for
 * step, because Parcel values carry no names. The nullable date is guarded by a presence byte, and
 * orderStatus goes through Java serialization. Each tracking array is preceded by its length, or
 * -1 for null. GKOrderCreator rebuilds an order from an empty instance.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKOrder_EasyParcelParceler implements Parceler<GKOrder> {
    @Override
    public void readFromParcel(GKOrder object, Parcel in) {
        object.guid = in.readString();
        object.updatedAt = in.readLong();
        object.softDeleted = in.readByte() == 1;
        object.updatedByClient = in.readByte() == 1;
        object.syncTimestamp = in.readString();
        object.logger = (Logging) in.readSerializable();
        if (in.readByte() == 1) {
            object.predictedDeliveryDate = new Date(in.readLong());
        } else {
            object.predictedDeliveryDate = null;
        }
        // orderStatus comes back through Java serialization, so a status written as null reads
        // back as null.
        object.orderStatus = (GKOrder.OrderStatus) in.readSerializable();
        // The explicit length lets the reader allocate an array of the right size.
        // Parcel.readStringArray then reads its own length prefix and throws if the two differ.
        // For example, two tracking numbers are stored as 2, then writeStringArray's own 2, then
        // the strings.
        int length = in.readInt();
        // A -1 length means the array was null and no array data follows.
        if (length >= 0) {
            object.trackingNumbers = new String[length];
            in.readStringArray(object.trackingNumbers);
        } else
             {
            object.trackingNumbers = null;
        }
        // trackingLinks uses the same length-then-array layout as trackingNumbers.
        length = in.readInt();
        if (length >= 0) {
            object.trackingLinks = new String[length];
            in.readStringArray(object.trackingLinks);
        } else
             {
            object.trackingLinks = null;
        }
        object.userDismissed = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(GKOrder object, Parcel out, int flags) {
        out.writeString(object.guid);
        out.writeLong(object.updatedAt);
        out.writeByte((byte) (object.softDeleted ? 1 : 0));
        out.writeByte((byte) (object.updatedByClient ? 1 : 0));
        out.writeString(object.syncTimestamp);
        out.writeSerializable(object.logger);
        out.writeByte((byte) (object.predictedDeliveryDate != null ? 1 : 0));
        if (object.predictedDeliveryDate != null) {
            out.writeLong(object.predictedDeliveryDate.getTime());
        }
        out.writeSerializable(object.orderStatus);
        // -1 marks a null array, so the reader can restore null rather than an empty array.
        out.writeInt((object.trackingNumbers != null) ? object.trackingNumbers.length : -1);
        if (object.trackingNumbers != null) {
            out.writeStringArray(object.trackingNumbers);
        }
        out.writeInt((object.trackingLinks != null) ? object.trackingLinks.length : -1);
        if (object.trackingLinks != null) {
            out.writeStringArray(object.trackingLinks);
        }
        out.writeByte((byte) (object.userDismissed ? 1 : 0));
    }

    @Override
    public Parcelable.Creator<GKOrder> getCreator() {
        return CREATOR;
    }

    private static final GKOrderCreator CREATOR = new GKOrderCreator();

    private static class GKOrderCreator implements Parcelable.Creator<GKOrder> {
        @Override
        public GKOrder createFromParcel(Parcel source) {
            GKOrder object = new GKOrder();
            Parcelables.readFromParcel(object, source);
            return object;
        }

        @Override
        public GKOrder[] newArray(int size) {
            return new GKOrder[size];
        }
    }
}
