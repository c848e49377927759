/*
 * Abstract base for pump records that adds a pump timestamp and a pump GUID to the fields of
 * GKPumpOrCgmObject. Both are nullable, indexed columns. JSON conversion chains through the parent
 * both ways. fromGson parses the timestamp from an ISO 8601 GMT string. getGsonFields formats it
 * back, calls setUpdatedBy with the context and returns the same holder, and subclasses extend
 * that holder and call into these methods. findClosestPumpObject picks the record nearest in time
 * to a given date, optionally filtered by a ClassChecker.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKPumpOrCgmObject;
import com.garvelin.util.DateUtil;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Collection;
import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyParcel
@EasyCopy
abstract public class GKPumpObject extends GKPumpOrCgmObject {

    // region Parcelable constructor

    public static final Parcelable.Creator<GKPumpObject> CREATOR = Parcelables.getCreator(GKPumpObject.class);

    // endregion

    // region Ormlite constructor

    GKPumpObject() {
        // The Ormlite constructor starts both pump fields as null, which their columns allow.
        pumpTimestamp = null;
        pumpGuid = null;
    }

    // endregion

    // region Queries

    public static GKPumpObject findClosestPumpObject(Date timestamp, Collection<? extends GKPumpObject> list, ClassChecker classChecker) {
        GKPumpObject answer = null;
        long timestampMillis = timestamp.getTime();
        // The largest long makes the first accepted object win its comparison. An empty list, or
        // one where nothing passes the checker, returns null.
        long closestDiff = Long.MAX_VALUE;
        for (GKPumpObject object : list) {
            // A null checker accepts every object.
            if (classChecker == null || classChecker.check(object)) {
                long diff = Math.abs(object.pumpTimestamp.getTime() - timestampMillis);
                // Strict less-than keeps the first of two equally close objects. For example, with
                // a target of 10:00 and objects at 09:58 and 10:02, both differences are 120000
                // ms, so the object met first is kept.
                if (diff < closestDiff) {
                    closestDiff = diff;
                    answer = object;
                }
            }
        }
        return answer;
    }

    public static class ClassChecker {
        private final Class<? extends GKPumpObject> mClass;

        public ClassChecker(Class<? extends GKPumpObject> aClass) {
            mClass = aClass;
        }

        public boolean check(GKPumpObject object) {
            // isInstance also accepts subclasses of the given class.
            return mClass.isInstance(object);
        }
    }

    // endregion

    // region gson

    class GKPumpObjectErrorGson extends GKPumpOrCgmObject.GKPumpOrCgmObjectErrorGson {
        @SerializedName(PUMP_TIMESTAMP_JSON_NAME)
        public String pumpTimestamp;

        @SerializedName(PUMP_GUID_JSON_NAME)
        public String pumpGuid;
    }

    public static class GKPumpObjectGson extends GKPumpOrCgmObject.GKPumpOrCgmObjectGson {
        @SerializedName(PUMP_TIMESTAMP_JSON_NAME)
        public String pumpTimestamp;

        @SerializedName(PUMP_GUID_JSON_NAME)
        public String pumpGuid;
    }

    /**
     * Copy constructor. The Date is shared with the source object, not cloned.
     */
    GKPumpObject(GKPumpObject other) {
        super(other);
        pumpTimestamp = other.pumpTimestamp;
        pumpGuid = other.pumpGuid;
    }

    public void fromGson(GKPumpObjectGson gson) {
        super.fromGson(gson);
        // The timestamp is parsed by DateUtil from an ISO 8601 GMT string.
        pumpTimestamp = DateUtil.parseDateFromISO8601GmtString(gson.pumpTimestamp);
        pumpGuid = gson.pumpGuid;
    }

    GKPumpObjectGson getGsonFields(Context context, GKPumpObjectGson jsonObject) {
        super.getGsonFields(jsonObject);
        // The timestamp is formatted with the same ISO 8601 GMT convention that fromGson parses.
        jsonObject.pumpTimestamp = DateUtil.formatDateAsISO8601GmtString(pumpTimestamp);
        jsonObject.pumpGuid = pumpGuid;
        jsonObject.setUpdatedBy(context);
        return jsonObject;
    }

    @Override
    public GKPumpOrCgmObject.GKPumpOrCgmObjectGson toGson(Context context) {
        return getGsonFields(context, new GKPumpObjectGson());
    }

    public static final String PUMP_TIMESTAMP_JSON_NAME = "pumpTimestamp";
    private static final String PUMP_GUID_JSON_NAME = "pumpGuid";

    // endregion

    // region ormlite

    @DatabaseField(columnName = "pumpTimestamp", dataType = DataType.DATE_LONG, canBeNull = true, index = true)
    public Date pumpTimestamp;

    @DatabaseField(columnName = "pumpGuid", canBeNull = true, index = true)
    public String pumpGuid;

    // endregion

}
