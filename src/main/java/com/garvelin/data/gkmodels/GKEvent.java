/*
 * Abstract base for timed records that adds a GMT timestamp column to the GKObject fields. JSON
 * carries the timestamp as an ISO-8601 GMT string, parsed in fromGson and written back in
 * getGsonFields, while the database stores it as milliseconds. Events sort by timestamp, and
 * EVENT_DATE_COMPARATOR extends that ordering to mixed lists of pump, CGM and event objects.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.cgms.GKCgmObject;
import com.garvelin.data.gkmodels.pumps.GKPumpObject;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Comparator;
import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyParcel
@EasyCopy
public abstract class GKEvent extends GKObject implements Comparable<GKEvent> {
    public static final String TIMESTAMP_JSON_NAME = "timestamp";
    public static final String METER_GUID_JSON_NAME = "meterGuid";

    public static final String MANUALLY_ENTERED_TEXT = "manuallyEnteredText";

    public static final Parcelable.Creator<GKEvent> CREATOR = Parcelables.getCreator(GKEvent.class);

    /**
     * DATE_LONG stores epoch milliseconds; the column is indexed and not null, so an event needs a
     * timestamp before it is saved.
     */
    @DatabaseField(columnName = "timestamp", canBeNull = false, dataType = DataType.DATE_LONG, index = true)
    public Date timestampGMT;

    public static class GKEventGson extends GKObject.GKObjectGson {
        @SerializedName(value = TIMESTAMP_JSON_NAME)
        public String timestamp;

    }

    protected GKEvent() {
        timestampGMT = null;
    }

    /**
     * A missing or malformed timestamp is logged rather than thrown. timestampGMT then keeps its
     * prior value, which is null for an event built through the no-argument constructor.
     */
    protected void fromGson(GKEventGson gkEvent) {
        super.fromGson(gkEvent);
        try {
            timestampGMT = DateUtil.parseDateFromISO8601GmtString(gkEvent.timestamp);
        } catch (Exception e) {
            logger.e(Logging.Tags.NONE, "Error parsing timestamp [" + gkEvent.timestamp + "]", e);
        }
    }

    protected GKEventGson getGsonFields(GKEventGson gkEvent) {
        super.getGsonFields(gkEvent);
        gkEvent.timestamp = DateUtil.formatDateAsISO8601GmtString(timestampGMT);
        return gkEvent;
    }

    protected GKEvent (GKEvent gkObject) {
        super(gkObject);
        this.timestampGMT = gkObject.timestampGMT;

    }

    /*
    * If their timestamps are equal, we want notes to appear first.
    */
    @Override
    public int compareTo(GKEvent another) {
        // Requires both timestamps to be non-null. At equal times a note sorts before a reading,
        // so a GKNote and a GKReading both at 10:00 give -1; any other pair at the same time falls
        // through and compares as 0.
        if(this.timestampGMT.equals(another.timestampGMT)){
            if(this instanceof GKNote && another instanceof GKReading){
                return -1;
            }else if(this instanceof GKReading && another instanceof GKNote){
                return 1;
            }
        }
        return this.timestampGMT.compareTo(another.timestampGMT);
    }

    protected GKEvent (JsonObject jsonObject) {
        super(jsonObject);
        Gson gson = new Gson();
        GKEventGson gkReadingGson = gson.fromJson(jsonObject, GKEventGson.class);
        fromGson(gkReadingGson);
    }

	protected GKEvent (Parcel in) {
 		super(in);
 	}

    /**
     * Orders mixed lists by each object's own time field: pumpTimestamp for pump objects,
     * displayTime for CGM objects and timestampGMT for events, checked in that order. Any other
     * kind of object raises IllegalArgumentException, and a null time field raises
     * NullPointerException.
     */
    public static final Comparator<GKObject> EVENT_DATE_COMPARATOR = new Comparator<GKObject>() {
        private Date getTimestampForObject(GKObject o) {
            if (o instanceof GKPumpObject) {
                return ((GKPumpObject)o).pumpTimestamp;
            } else if (o instanceof GKCgmObject) {
                return ((GKCgmObject)o).displayTime;
            } else if (o instanceof GKEvent) {
                return  ((GKEvent)o).timestampGMT;
            }
            throw new IllegalArgumentException("Wrong kind of object in the items list");
        }

        @Override
        public int compare(GKObject object1, GKObject object2) {
            return getTimestampForObject(object1).compareTo(getTimestampForObject(object2));
        }
    };
}
