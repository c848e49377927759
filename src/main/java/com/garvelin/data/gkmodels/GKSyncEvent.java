/*
 * Stores one device sync as a row in the ORMLite table "syncs". create fills an event from a
 * GKSyncDevice and a sync timestamp. In the database, deviceInformation is held as JSON text. In
 * the Gson transfer object it becomes a DeviceInformation object: the Gson constructor turns it
 * into text, and getGsonFields parses it back. toGson and getJsonElement share getGsonFields,
 * which also blanks guid, softDeleted and updatedBy.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.models.DeviceInformation;
import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKSyncEvent.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKSyncEvent extends GKObject {

    public static final String TABLE_NAME = "syncs";

    public static final String SOURCE_JSON_NAME = "source";
    public static final String SOURCE_TYPE_JSON_NAME = "sourceType";
    public static final String DEVICE_INFORMATION_JSON_NAME = "deviceInformation";
    public static final String AUTH_CODE_JSON_NAME = "authCode";

    /**
     * Android finds a Parcelable's static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<GKSyncEvent> CREATOR = Parcelables.getCreator(GKSyncEvent.class);

    /**
     * Same as {@link GKSyncDevice#getSource()}
     */
    @DatabaseField(columnName = "source", canBeNull = false)
    public String source;

    /**
     * Same as {@link GKSyncDevice#getSourceType()}
     */
    @DatabaseField(columnName = "sourceType", canBeNull = false)
    public String sourceType;

    /**
     * JSON text of a DeviceInformation, converted to and from the object form by the constructor
     * and getGsonFields.
     */
    @DatabaseField(columnName = "deviceInformation", canBeNull = false)
    public String deviceInformation;

    /**
     * Has no DatabaseField, so it is never stored in the table. It still travels through copy,
     * parcel and Gson output.
     */
    public String authCode;

    public GKSyncEvent() {
        super();
    }

    /**
     * Fills the base fields through fromGson, then re-serializes the DeviceInformation object into
     * the JSON text held in the column.
     */
    public GKSyncEvent(GKSyncEventGson objectGson) {
        super();
        super.fromGson(objectGson);
        this.source = objectGson.source;
        this.sourceType = objectGson.sourceType;
        this.deviceInformation = new Gson().toJson(objectGson.deviceInformation, DeviceInformation.class);

    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // Fills the same DTO as toGson, then converts it to a Gson JsonElement tree.
        GKSyncEventGson gson = new GKSyncEventGson();
        getGsonFields(context, gson);
        return new Gson().toJsonTree(gson, GKSyncEventGson.class);
    }

    /**
     * @param addMillisecond - Milliseconds added to clientDate to form the sync timestamp.
     * @param clientDate     - This is the device's time that the new Sync was received.
     */
    public static GKSyncEvent create(Context context, GKSyncDevice gkSyncDevice, Date clientDate, long addMillisecond) {
        // For example, a clientDate of 12:00:00.000 GMT with addMillisecond 5 gives a timestamp
        // built from 12:00:00.005.
        return create(context, gkSyncDevice, getSyncTimestampString(clientDate, addMillisecond));
    }

    /**
     * Creates a sync event with an already formatted sync timestamp.
     */
    public static GKSyncEvent create(Context context, GKSyncDevice gkSyncDevice, String syncTimestamp) {
        GKSyncEvent newGKSyncEvent = new GKSyncEvent();
        newGKSyncEvent.source = gkSyncDevice.getSource();
        // getSourceType() must be non-null here because it is dereferenced twice. An empty string
        // form becomes null.
        newGKSyncEvent.sourceType = gkSyncDevice.getSourceType().toString().isEmpty() ? null : gkSyncDevice.getSourceType().toString();
        // Device information comes from the current context, not from gkSyncDevice.
        newGKSyncEvent.deviceInformation = DeviceInformation.getJson(context);
        // Only syncTimestamp among the base fields is set. The others keep the values left by the
        // no-argument constructor.
        newGKSyncEvent.syncTimestamp = syncTimestamp;
        return newGKSyncEvent;
    }

    public static String getSyncTimestampString(Date date, long milliseconds) {
        // Adds the offset to epoch milliseconds, so a negative offset moves the time earlier.
        return DateUtil.formatDateAsISO8601GmtString(new Date(date.getTime() + milliseconds));
    }

    @Override
    public GKSyncEventGson toGson(Context context) {
        GKSyncEventGson objectGson = new GKSyncEventGson();
        return getGsonFields(context, objectGson);
    }

    private GKSyncEventGson getGsonFields(Context context, GKSyncEventGson objectGson) {
        // The base fields must be copied first. The nulling below then overrides what
        // super.getGsonFields filled in.
        super.getGsonFields(objectGson);
        objectGson.source = this.source;
        objectGson.sourceType = this.sourceType;
        // Parses the stored JSON text back into a DeviceInformation for serialization.
        objectGson.deviceInformation = new Gson().fromJson(this.deviceInformation, DeviceInformation.class);
        objectGson.authCode = this.authCode;

        // These standard GKObject fields are left out of sync events.
        objectGson.guid = null;
        objectGson.softDeleted = null;
        objectGson.updatedBy = null;
        return objectGson;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing GKSyncEvent. getGsonFields and
     * toGson create it from instance methods. Its JSON keys come from the *_JSON_NAME constants.
     */
    public class GKSyncEventGson extends GKObjectGson implements Gsonable<GKSyncEvent> {
        @SerializedName(SOURCE_JSON_NAME)
        public String source;

        @SerializedName(SOURCE_TYPE_JSON_NAME)
        public String sourceType;

        @SerializedName(DEVICE_INFORMATION_JSON_NAME)
        public DeviceInformation deviceInformation;

        @SerializedName(AUTH_CODE_JSON_NAME)
        public String authCode;
    }
}
