/*
 * Base class for synced model objects. It holds the guid primary key, the update time in epoch
 * milliseconds, the soft-delete and client-update flags, a sync timestamp and a logger for each
 * class. Subclasses implement toGson and getJsonElement and reuse getGsonFields and fromGson to
 * move the shared fields to and from GKObjectGson, where times are ISO-8601 GMT strings. Copying
 * goes through CopyUtil and parceling through Parcelables.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.database.DeviceGuidProvider;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import net.belnozo.easycopy.CopyUtil;
import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public abstract class GKObject extends EasyParcelable implements GKGuidable {

    public static final String GUID_FIELD_NAME = "_id";
    public static final String UPDATED_BY_CLIENT_FIELD_NAME = "updatedByClient";
    public static final Parcelable.Creator<GKObject> CREATOR = Parcelables.getCreator(GKObject.class);
    public static final String GUID_JSON_NAME = "guid";
    public static final String UPDATED_AT_JSON_NAME = "updatedAt";
    public static final String SOFT_DELETED_JSON_NAME = "softDeleted";
    public static final String SYNC_TIMESTAMP_JSON_NAME = "syncTimestamp";

    private static final String UPDATED_BY_JSON_NAME = "updatedBy";

    @DatabaseField(columnName = GUID_FIELD_NAME, id = true, canBeNull = false)
    public String guid;
    @DatabaseField(columnName = "updatedAt", index = true, canBeNull = false)
    public long updatedAt;
    @DatabaseField(columnName = "softDeleted", defaultValue = "false", canBeNull = false)
    public boolean softDeleted;
    @DatabaseField(columnName = UPDATED_BY_CLIENT_FIELD_NAME, canBeNull = false)
    public boolean updatedByClient;
    @DatabaseField(columnName = "syncTimestamp", canBeNull = true)
    public String syncTimestamp;

    // Generate logger name based on subclass name
    public Logging logger;

    /**
     * The logger is named after the runtime class, so a GKNote gets a logger called "GKNote". guid
     * starts empty, which isGuidSet reports as unset.
     */
    protected GKObject() {
        logger = Logging.getLogger(getClass().getSimpleName());
        guid = "";
        updatedAt = 0L;
        softDeleted = false;
        syncTimestamp = null;
    }

    public void copyFrom(GKObject source) {
        CopyUtil.copy(source, this);
    }

    /**
     * guid and syncTimestamp are always overwritten, even with null. A null updatedAt or
     * softDeleted keeps the current value, for example 0 and false after the constructor.
     */
    public void fromGson(GKObjectGson gson) {
        this.guid = gson.guid;
        if(gson.updatedAt != null) {
            this.updatedAt = DateUtil.parseDateFromISO8601GmtString(gson.updatedAt).getTime();
        }
        if (gson.softDeleted != null) {
            this.softDeleted = gson.softDeleted;
        }
        this.syncTimestamp = gson.syncTimestamp;
    }

    /**
     * Fills only the shared fields and returns the same object. An updatedAt of 0 is formatted as
     * the epoch start, and updatedBy is left for setUpdatedBy.
     */
    protected GKObjectGson getGsonFields(GKObjectGson gson) {
        gson.guid = this.guid;
        gson.updatedAt = DateUtil.formatDateAsISO8601GmtString(new Date(this.updatedAt));
        gson.softDeleted = this.softDeleted;
        gson.syncTimestamp = this.syncTimestamp;
        return gson;
    }

    /**
     * False for both null and "".
     */
    public boolean isGuidSet() {
        return this.guid != null && this.guid.length() > 0;
    }

    /**
     * Null-aware equality: two nulls are equal, a null and a non-null are not, and otherwise
     * o1.equals(o2) decides.
     */
    boolean objectsEqual(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        } else if (o1 != null) {
            return o1.equals(o2);
        }

        return false;
    }

    /**
     * Stores the current local time moved by offset milliseconds, formatted as an ISO-8601 GMT
     * string. A negative offset moves it earlier.
     */
    public void setSyncTimestampToNow(android.content.Context context, long offset) {
        this.syncTimestamp = DateUtil.formatDateAsISO8601GmtString(new Date(DateUtil.getNowLocal().getTime() + offset));
    }

    public abstract GKObjectGson toGson(Context context);

    public abstract JsonElement getJsonElement(Context context);

    @Override
    public String getGuid() {
        return guid;
    }

    public static class GKObjectGson {
        @SerializedName(GUID_JSON_NAME)
        public String guid;
        @SerializedName(UPDATED_AT_JSON_NAME)
        public String updatedAt;
        @SerializedName(SOFT_DELETED_JSON_NAME)
        public Boolean softDeleted;
        @SerializedName(UPDATED_BY_JSON_NAME)
        public String updatedBy;
        @SerializedName(SYNC_TIMESTAMP_JSON_NAME)
        public String syncTimestamp;

        /**
         * Stamps the transfer object with this device's guid from DeviceGuidProvider.
         */
        public void setUpdatedBy(Context context) {
            this.updatedBy = DeviceGuidProvider.INSTANCE.getGuid(context);
        }

    }

    /**
     * Calls this() first so the copy gets its own logger, then copies the persisted fields. The
     * generated copier, by contrast, shares the logger.
     */
    protected GKObject(GKObject other) {
        this();
        guid = other.guid;
        updatedAt = other.updatedAt;
        softDeleted = other.softDeleted;
        updatedByClient = other.updatedByClient;
        syncTimestamp = other.syncTimestamp;
    }

    /**
     * Starts from the constructor defaults, then applies only the base fields present in the JSON.
     */
    protected GKObject(JsonObject json) {
        this();
        fromGson(new Gson().fromJson(json, GKObjectGson.class));
    }

    /**
     * Does not call this(), so the logger is not created here and holds whatever the parcel read
     * supplies.
     */
    protected GKObject(Parcel in) {
        Parcelables.readFromParcel(this, in);
    }
}
