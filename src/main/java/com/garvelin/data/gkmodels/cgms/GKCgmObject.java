/*
 * Base for CGM records, holding the device's system time, display time and an optional device GUID
 * alongside the fields inherited from GKPumpOrCgmObject. Subclasses chain through fromGson to read
 * these values from a GKCgmObjectGson and through getGsonFields to write them back. Each level
 * calls its parent first, so shared fields are handled at the base. Dates travel as ISO 8601 GMT
 * strings in JSON and as long values in the database.
 */
package com.garvelin.data.gkmodels.cgms;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKPumpOrCgmObject;
import com.garvelin.util.DateUtil;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public abstract class GKCgmObject extends GKPumpOrCgmObject {

    public static final Parcelable.Creator<GKCgmObject> CREATOR = Parcelables.getCreator(GKCgmObject.class);

    public static final String CGM_SYSTEM_TIME_JSON_NAME = "systemTime";
    public static final String CGM_DISPLAY_TIME_JSON_NAME = "displayTime";
    public static final String CGM_GUID_JSON_NAME = "cgmDeviceGuid";

    /**
     * DATE_LONG stores the date as a numeric long rather than a string, the index supports queries
     * on display time, and the column rejects null.
     */
    @DatabaseField(columnName = CGM_DISPLAY_TIME_JSON_NAME, canBeNull = false, dataType = DataType.DATE_LONG, index = true)
    public Date displayTime = null;
    @DatabaseField(columnName = CGM_SYSTEM_TIME_JSON_NAME, canBeNull = false, dataType = DataType.DATE_LONG, index = true)
    public Date systemTime = null;
    /**
     * This is the only nullable CGM column, so a record with no known device keeps it null.
     */
    @DatabaseField(columnName = CGM_GUID_JSON_NAME, canBeNull = true, index = true)
    public String cgmGuid = null;

    public GKCgmObject() {}

    public GKCgmObject(Date systemTimestamp, Date displayTimestamp) {
        this.systemTime = systemTimestamp;
        this.displayTime = displayTimestamp;
    }

    public void setCgmGuid(String cgmGuid) {
        this.cgmGuid = cgmGuid;
    }

    /**
     * Calls the parent first, then parses both timestamps from ISO 8601 GMT strings; cgmGuid is
     * copied as-is, null included.
     */
    public void fromGson(GKCgmObjectGson gkCgmObjectGson) {
        super.fromGson(gkCgmObjectGson);

        this.systemTime = DateUtil.parseDateFromISO8601GmtString(gkCgmObjectGson.systemTime);
        this.displayTime = DateUtil.parseDateFromISO8601GmtString(gkCgmObjectGson.displayTime);
        this.cgmGuid = gkCgmObjectGson.cgmGuid;
    }

    /**
     * Uses the parent's single-argument getGsonFields, then writes the timestamps in the ISO 8601
     * GMT form that fromGson expects.
     */
    protected GKCgmObjectGson getGsonFields(Context context, GKCgmObjectGson json) {
        super.getGsonFields(json);
        json.systemTime = DateUtil.formatDateAsISO8601GmtString(systemTime);
        json.displayTime = DateUtil.formatDateAsISO8601GmtString(displayTime);

        // Skipping a null GUID leaves json.cgmGuid null, and Gson omits null fields by default, so
        // no cgmGuid key appears in the output.
        if (cgmGuid != null) {
            json.cgmGuid = cgmGuid;
        }

        return json;
    }

    public static class GKCgmObjectGson extends GKPumpOrCgmObjectGson {

        @SerializedName(CGM_SYSTEM_TIME_JSON_NAME)
        public String systemTime;
        @SerializedName(CGM_DISPLAY_TIME_JSON_NAME)
        public String displayTime;
        @SerializedName(CGM_GUID_JSON_NAME)
        public String cgmGuid;

        public GKCgmObjectGson() {}
    }

    @Override
    public GKPumpOrCgmObjectGson toGson(Context context) {
        // Fills a plain GKCgmObjectGson, while subclasses override toGson to supply their own
        // subtype.
        return getGsonFields(context, new GKCgmObjectGson());
    }

}
