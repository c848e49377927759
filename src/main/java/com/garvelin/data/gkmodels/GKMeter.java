/*
 * Holds one meter's record as an ORMLite row in the meters table and converts it to and from the
 * GKMeterGson transfer object used for JSON. The constructor taking GKMeterGson parses ISO-8601
 * strings into epoch milliseconds or Date values, while getGsonFields goes the other way; both
 * toGson and getJsonElement rely on it. The class also answers GKSyncDevice queries about its
 * source, model, serial number and last sync time. Copying and parcelling are handled by
 * GKMeter_EasyCopyCopier and GKMeter_EasyParcelParceler.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName= GKMeter.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKMeter extends GKObject implements GKSyncDevice {

    public static final String MODEL_JSON_NAME = "model";
    public static final String TABLE_NAME = "meters";

    public static final String NAME_JSON_NAME = "name";
    public static final String TYPE_JSON_NAME = "meterType";
    public static final String SERIAL_NUMBER_JSON_NAME = "serialNumber";
    /**
     * Several JSON keys and column names differ only in case, e.g. firstSyncDate in JSON against
     * firstsyncdate as a column, so the two sets of constants are not interchangeable.
     */
    private static final String FIRST_SYNC_DATE_JSON_NAME = "firstSyncDate";
    public static final String FIRST_SYNC_DATE_FIELD_NAME = "firstsyncdate";
    private static final String NEXT_READING_INDEX_JSON_NAME = "nextReadingIndex";
    public static final String NEXT_READING_INDEX_FIELD_NAME = "nextreadingindex";
    /**
     * lastNextReadingIndex has a column but no JSON key; from JSON it is only ever set to the
     * incoming nextReadingIndex.
     */
    public static final String LAST_NEXT_READING_INDEX_FIELD_NAME = "lastNextReadingIndex";
    private static final String CLIENT_DEVICE_OFFSET_JSON_NAME = "clientDeviceOffset";
    public static final String HIDDEN_JSON_NAME = "hidden";

    public static final String REFERENCE_DEVICE_ID = "referenceDeviceId";
    public static final String TYPE_FIELD_NAME = "type";

    /**
     * Lets Android rebuild a GKMeter from a Parcel, using the creator Parcelables supplies for
     * this class.
     */
    public static final Parcelable.Creator<GKMeter> CREATOR = Parcelables.getCreator(GKMeter.class);

    @DatabaseField(columnName = "name", canBeNull = true)
    public String    name;

    @DatabaseField(columnName = "type", canBeNull = true)
    public int       type;

    @DatabaseField(columnName = "serialNumber", canBeNull = true)
    public String    serialNumber;

    /**
     * Epoch milliseconds; the no-argument constructor starts it at 0.
     */
    @DatabaseField(columnName = FIRST_SYNC_DATE_FIELD_NAME, canBeNull = true, index = true)
    public long firstSyncTimeGMT;

    @DatabaseField(columnName = NEXT_READING_INDEX_FIELD_NAME, canBeNull = true)
    public int       nextReadingIndex;
    @DatabaseField(columnName = LAST_NEXT_READING_INDEX_FIELD_NAME, canBeNull = true)
    public int       lastNextReadingIndex;

    @DatabaseField(columnName = "model", canBeNull = true)
    public String model;

    @DatabaseField(columnName = "clientDeviceOffset", canBeNull = true)
    public int clientDeviceOffset;

    @DatabaseField(columnName = "lastSyncTimestamp", dataType = DataType.DATE_LONG)
    public Date lastSyncTimestamp;

    @DatabaseField(columnName = REFERENCE_DEVICE_ID)
    public String referenceDeviceId;

    /**
     * The column defaults to 1, but the no-argument constructor leaves this field null, which
     * isActivelyUploaded reads as false.
     */
    @DatabaseField(columnName = "activelyUploaded", defaultValue = "1")
    public Boolean activelyUploaded;

    @DatabaseField(columnName = "hidden", defaultValue = "0")
    public Boolean hidden;

    /**
     * Starts name and serialNumber as empty strings and hidden as false, while model and
     * referenceDeviceId start null.
     */
    public GKMeter() {
        name = "";
        type = 0;
        serialNumber = "";
        firstSyncTimeGMT = 0;
        nextReadingIndex = 0;
        lastNextReadingIndex = 0;
        model = null;
        clientDeviceOffset = 0;
        referenceDeviceId = null;
        hidden = false;
    }

    /**
     * Fills a caller-supplied transfer object, base GKObject fields first, and returns that same
     * object so toGson can create and return it in one step.
     */
    private GKMeterGson getGsonFields(Context context, GKMeterGson dst) {
        super.getGsonFields(dst);
        dst.name = name;
        dst.type = type;
        dst.serialNumber = serialNumber;
        // A firstSyncTimeGMT of 0 still produces a date string, the one for the epoch start,
        // rather than an absent value.
        Date firstSyncDate = new Date(firstSyncTimeGMT);
        dst.firstSyncDate = DateUtil.formatDateAsISO8601GmtString(firstSyncDate);
        dst.nextReadingIndex = nextReadingIndex;
        dst.model = model;
        dst.clientDeviceOffset = clientDeviceOffset;
        // The outgoing transfer object always has a null lastSyncTimestamp, whatever the local
        // field holds.
        dst.lastSyncTimestamp = null;
        dst.referenceDeviceId = referenceDeviceId;
        dst.activelyUploaded = activelyUploaded;
        dst.hidden = hidden;
        return dst;
    }

    /**
     * Fills a fresh transfer object, then converts it to a Gson tree with a new Gson instance on
     * each call.
     */
    public JsonElement getJsonElement(Context context) {

        GKMeterGson gsonable = new GKMeterGson();
        getGsonFields(context, gsonable);
        return new Gson().toJsonTree(gsonable,GKMeterGson.class);
    }

    @Override
    public SourceType getSourceType() {
        return SourceType.BG_METER;
    }

    @Override
    public boolean isActivelyUploaded() {
        // A null Boolean returns false instead of failing on unboxing.
        return activelyUploaded != null ? activelyUploaded : false;
    }

    @Override
    public String getSource() {
        // The meter's own guid serves as its source identifier.
        return guid;
    }

    @Override
    public String getBrand() {
        return null;
    }

    /**
     * Builds a meter from parsed JSON; it does not run the no-argument constructor's defaults, so
     * every field comes straight from the transfer object.
     */
    public GKMeter(GKMeterGson object) {
        super.fromGson(object);
        name = object.name;
        // JSON numbers arrive as double and the cast truncates toward zero, e.g. 3.0 becomes 3 and
        // 3.9 also becomes 3.
        type = (int)object.type;
        serialNumber = object.serialNumber;

        // Without a firstSyncDate string the field keeps Java's default of 0.
        if(object.firstSyncDate != null) {
            firstSyncTimeGMT = DateUtil.parseDateFromISO8601GmtString(object.firstSyncDate).getTime();
        }

        nextReadingIndex = object.nextReadingIndex;
        // Both indexes start equal because the JSON carries only nextReadingIndex; e.g. an
        // incoming 42 sets nextReadingIndex and lastNextReadingIndex to 42.
        lastNextReadingIndex = object.nextReadingIndex;

        model = object.model;
        clientDeviceOffset = object.clientDeviceOffset;
        lastSyncTimestamp = DateUtil.parseDateFromISO8601GmtString(object.lastSyncTimestamp);
        referenceDeviceId = object.referenceDeviceId;

        activelyUploaded = object.activelyUploaded;
        hidden = object.hidden;
    }

    /**
     * Returns the filled transfer object itself, before any conversion to a JSON tree.
     */
    public GKMeterGson toGson(Context context) {
        return getGsonFields(context, new GKMeterGson());
    }

    @Override
    public Date getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    @Override
    public String getReferenceDeviceId() {
        return referenceDeviceId;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    public class GKMeterGson extends GKObject.GKObjectGson implements Gsonable<GKMeter> {
        @SerializedName(NAME_JSON_NAME)
        public String name;

        @SerializedName(TYPE_JSON_NAME)
        public double type;

        @SerializedName(SERIAL_NUMBER_JSON_NAME)
        public String serialNumber;

        @SerializedName(FIRST_SYNC_DATE_JSON_NAME)
        public String firstSyncDate;

        @SerializedName(NEXT_READING_INDEX_JSON_NAME)
        public int nextReadingIndex;

        @SerializedName(MODEL_JSON_NAME)
        public String model;

        @SerializedName(CLIENT_DEVICE_OFFSET_JSON_NAME)
        public int clientDeviceOffset;

        @SerializedName("lastSyncTimestamp")
        public String lastSyncTimestamp;

        @SerializedName(REFERENCE_DEVICE_ID)
        public String referenceDeviceId;

        @SerializedName("activelyUploaded")
        public Boolean activelyUploaded;

        @SerializedName(HIDDEN_JSON_NAME)
        public Boolean hidden;
    }

}
