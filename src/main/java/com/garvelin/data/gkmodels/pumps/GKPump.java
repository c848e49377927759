/*
 * Pump record stored in the pumps table and exposed as a GKSyncDevice. Its indexes and timestamps
 * are used for sync bookkeeping. It can be built from JSON through the GKPumpGson constructor and
 * turned back into JSON through toGson and getGsonFields. In both directions dates are text on the
 * JSON side and Date objects here. EasyParcel and EasyCopy annotations, together with the CREATOR
 * field, let it be parcelled and copied. Most GKSyncDevice methods are plain field getters.
 * isActivelyUploaded is the exception, because it turns a null flag into false.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKSyncDevice;
import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.data.gkmodels.SourceType;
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

@DatabaseTable(tableName = GKPump.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKPump extends GKPumpObject implements GKSyncDevice{

    public static final String TABLE_NAME = "pumps";
    /**
     * These key strings serve both as database column names and as JSON names, so renaming one
     * changes both formats.
     */
    private static final String NEXT_INDEX_JSON_NAME = "nextIndex";
    private static final String LAST_HISTORY_INDEX_JSON_NAME = "lastHistoryIndex";
    private static final String LAST_GLUCOSE_HISTORY_INDEX_JSON_NAME = "lastGlucoseHistoryIndex";
    private static final String LAST_ALARM_INDEX_JSON_NAME = "lastAlarmIndex";
    private static final String CLIENT_DEVICE_OFFSET_JSON_NAME = "clientDeviceOffset";
    private static final String LAST_HISTORY_TIMESTAMP_JSON_NAME = "lastHistoryTimestamp";
    private static final String LAST_ALARM_TIMESTAMP_JSON_NAME = "lastAlarmTimestamp";
    public static final String LAST_SYNC_TIMESTAMP_JSON_NAME = "lastSyncTimestamp";
    private static final String SERIAL_NUMBER_JSON_NAME = "serialNumber";
    private static final String MODEL_FIELD_NAME = "model";
    public static final String BRAND_FIELD_NAME = "brand";

    /**
     * The brand field is a free string. These constants are not checked when it is set.
     */
    public static final String BRAND_ASANTE = "asante";
    public static final String BRAND_INSULET = "insulet";
    public static final String BRAND_TANDEM = "tandem";
    public static final String BRAND_YPSOMED = "ypsomed";
    public static final String BRAND_ANIMAS = "animas";
    public static final String BRAND_MEDTRONIC = "medtronic";
    public static final String BRAND_ABBOT = "abbot";

    /**
     * The Parcelable creator comes from Parcelables and is paired with the EasyParcel annotation.
     */
    public static final Parcelable.Creator<GKPump> CREATOR = Parcelables.getCreator(GKPump.class);

    @DatabaseField(columnName = BRAND_FIELD_NAME)
    public String brand = null;
    @DatabaseField(columnName = MODEL_FIELD_NAME)
    public String model = null;
    @DatabaseField(columnName = SERIAL_NUMBER_JSON_NAME)
    public String serialNumber = null;
    @DatabaseField(columnName = LAST_HISTORY_INDEX_JSON_NAME, canBeNull = false)
    public int lastHistoryIndex = 0;
    @DatabaseField(columnName = LAST_GLUCOSE_HISTORY_INDEX_JSON_NAME, canBeNull = false)
    public int lastGlucoseHistoryIndex = 0;
    @DatabaseField(columnName = LAST_ALARM_INDEX_JSON_NAME, canBeNull = false)
    public int lastAlarmIndex = 0;
    @DatabaseField(columnName = LAST_HISTORY_TIMESTAMP_JSON_NAME, dataType = DataType.DATE_LONG)
    public Date lastHistoryTimestamp = null;
    @DatabaseField(columnName = LAST_ALARM_TIMESTAMP_JSON_NAME, dataType = DataType.DATE_LONG)
    public Date lastAlarmTimestamp = null;
    @DatabaseField(columnName = CLIENT_DEVICE_OFFSET_JSON_NAME)
    public int clientDeviceOffset = 0;
    @DatabaseField(columnName = LAST_SYNC_TIMESTAMP_JSON_NAME, dataType = DataType.DATE_LONG)
    public Date lastSyncTimestamp = null;
    @DatabaseField(columnName = "referenceDeviceId")
    public String referenceDeviceId = null;
    /**
     * The database default is 0. The no-arg constructor sets false, while the other two
     * constructors leave the field null unless the JSON supplies a value.
     */
    @DatabaseField(columnName = "hidden", defaultValue = "0")
    public Boolean hidden;
    /**
     * nextIndex has no initializer, so it starts at 0 like the other index fields.
     */
    @DatabaseField(columnName = NEXT_INDEX_JSON_NAME, canBeNull = false)
    public int nextIndex;
    /**
     * The database default is 1, but a null in memory reads as false through isActivelyUploaded.
     */
    @DatabaseField(columnName = "activelyUploaded", defaultValue = "1")
    public Boolean activelyUploaded;

    /**
     * ORMLite builds rows through a no-arg constructor, and this is the only constructor that sets
     * hidden to false.
     */
    public GKPump() {
        super();
        this.hidden = false;
    }

    /**
     * Only brand and model are set. hidden and activelyUploaded stay null, and the other fields
     * keep their initial values.
     */
    public GKPump(String brand, String model) {
        this.brand = brand;
        this.model = model;
    }

    /**
     * Copies every JSON field and parses the three date strings. Missing JSON strings are passed
     * straight to DateUtil.
     */
    public GKPump(GKPumpGson gson) {
        super.fromGson(gson);
        this.brand = gson.brand;
        this.model = gson.model;
        this.serialNumber = gson.serialNumber;
        this.clientDeviceOffset = gson.clientDeviceOffset;
        this.nextIndex = gson.nextIndex;
        this.lastHistoryIndex = gson.lastHistoryIndex;
        this.lastGlucoseHistoryIndex = gson.lastGlucoseHistoryIndex;
        this.lastAlarmIndex = gson.lastAlarmIndex;
        // The history and alarm timestamps go through makeDateGMT after parsing, but
        // lastSyncTimestamp below does not.
        this.lastHistoryTimestamp = DateUtil.makeDateGMT(DateUtil.parseDateFromISO8601GmtString(gson.lastHistoryTimestamp));
        this.lastAlarmTimestamp = DateUtil.makeDateGMT(DateUtil.parseDateFromISO8601GmtString(gson.lastAlarmTimestamp));
        this.lastSyncTimestamp = DateUtil.parseDateFromISO8601GmtString(gson.lastSyncTimestamp);
        this.referenceDeviceId = gson.referenceDeviceId;
        this.activelyUploaded = gson.activelyUploaded;
        this.hidden = gson.hidden;
    }

    @Override
    public String getBrand() {
        return brand;
    }

    /**
     * String concatenation prints a missing brand, serial number or model as the text "null".
     */
    public String getDescription() {
        return "Pump:\n\tBrand: " + brand + "\n\tSerial number: " + serialNumber + "\n\tModel: " + model;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // toGson is declared to return GKPumpGson here, so no cast is needed before handing it to
        // Gson.
        GKPumpGson gson = toGson(context);
        return new Gson().toJsonTree(gson, GKPumpGson.class);
    }

    @Override
    public GKPumpGson toGson(Context context) {
        return getGsonFields(context, new GKPumpGson());
    }

    /**
     * Protected so a subclass can add fields. It fills the inherited fields first, then the pump
     * fields, and calls setUpdatedBy(context) last.
     */
    protected GKPumpGson getGsonFields(Context context, GKPumpGson gson) {
        super.getGsonFields(context, gson);
        gson.brand = this.brand;
        gson.model = this.model;
        gson.serialNumber = this.serialNumber;
        gson.clientDeviceOffset = this.clientDeviceOffset;
        gson.nextIndex = this.nextIndex;
        gson.lastHistoryIndex = this.lastHistoryIndex;
        gson.lastGlucoseHistoryIndex = this.lastGlucoseHistoryIndex;
        gson.lastAlarmIndex = this.lastAlarmIndex;
        // Dates are formatted into strings with DateUtil.getDateAsLROMTString. This is a different
        // helper from the ISO 8601 parser the JSON constructor uses.
        gson.lastHistoryTimestamp = DateUtil.getDateAsLROMTString(this.lastHistoryTimestamp);
        gson.lastAlarmTimestamp = DateUtil.getDateAsLROMTString(this.lastAlarmTimestamp);
        gson.lastSyncTimestamp = DateUtil.getDateAsLROMTString(this.lastSyncTimestamp);
        gson.referenceDeviceId = this.referenceDeviceId;
        gson.activelyUploaded = this.activelyUploaded;
        gson.hidden = this.hidden;
        gson.setUpdatedBy(context);
        return gson;
    }

    /**
     * Stores the whole-second difference DateUtil computes between the two dates. The argument
     * order decides which way the offset points.
     */
    public void setDeviceOffset(Date logomTime, Date lrTime) {
        this.clientDeviceOffset = DateUtil.getSecondsSinceDate(logomTime, lrTime);
    }

    /**
     * Uses the same keys as the database columns. Timestamps are Strings and the two flags are
     * boxed Booleans, so JSON can leave them null.
     */
    public class GKPumpGson extends GKPumpObjectGson implements Gsonable<GKPump> {

        @SerializedName(BRAND_FIELD_NAME)
        public String brand;
        @SerializedName(MODEL_FIELD_NAME)
        public String model;
        @SerializedName(SERIAL_NUMBER_JSON_NAME)
        public String serialNumber;
        @SerializedName(CLIENT_DEVICE_OFFSET_JSON_NAME)
        public int clientDeviceOffset;
        @SerializedName(NEXT_INDEX_JSON_NAME)
        public int nextIndex;
        @SerializedName(LAST_HISTORY_INDEX_JSON_NAME)
        public int lastHistoryIndex;
        @SerializedName(LAST_GLUCOSE_HISTORY_INDEX_JSON_NAME)
        public int lastGlucoseHistoryIndex;
        @SerializedName(LAST_ALARM_INDEX_JSON_NAME)
        public int lastAlarmIndex;
        @SerializedName(LAST_HISTORY_TIMESTAMP_JSON_NAME)
        public String lastHistoryTimestamp;
        @SerializedName(LAST_ALARM_TIMESTAMP_JSON_NAME)
        public String lastAlarmTimestamp;
        @SerializedName(LAST_SYNC_TIMESTAMP_JSON_NAME)
        public String lastSyncTimestamp;
        @SerializedName("referenceDeviceId")
        public String referenceDeviceId;
        @SerializedName("activelyUploaded")
        public Boolean activelyUploaded;
        @SerializedName("hidden")
        public Boolean hidden;

    }

    /**
     * Types the index fields as String, except clientDeviceOffset and lastGlucoseHistoryIndex,
     * which stay int.
     */
    private class GKPumpErrorGson extends GKPumpObjectErrorGson {

        @SerializedName(BRAND_FIELD_NAME)
        public String brand;
        @SerializedName(MODEL_FIELD_NAME)
        public String model;
        @SerializedName(SERIAL_NUMBER_JSON_NAME)
        public String serialNumber;
        @SerializedName(CLIENT_DEVICE_OFFSET_JSON_NAME)
        public int clientDeviceOffset;
        @SerializedName(NEXT_INDEX_JSON_NAME)
        public String nextIndex;
        @SerializedName(LAST_HISTORY_INDEX_JSON_NAME)
        public String lastHistoryIndex;
        @SerializedName(LAST_GLUCOSE_HISTORY_INDEX_JSON_NAME)
        public int lastGlucoseHistoryIndex;
        @SerializedName(LAST_ALARM_INDEX_JSON_NAME)
        public String lastAlarmIndex;
        @SerializedName(LAST_HISTORY_TIMESTAMP_JSON_NAME)
        public String lastHistoryTimestamp;
        @SerializedName(LAST_ALARM_TIMESTAMP_JSON_NAME)
        public String lastAlarmTimestamp;
        @SerializedName(LAST_SYNC_TIMESTAMP_JSON_NAME)
        public String lastSyncTimestamp;

    }

    @Override
    public SourceType getSourceType() {
        return SourceType.PUMP;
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
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getModel() {
        return model;
    }

    /**
     * The pump's own guid serves as its source identifier.
     */
    @Override
    public String getSource() {
        return guid;
    }

    @Override
    public boolean isActivelyUploaded() {
        // A null flag, such as on a pump built with the brand-and-model constructor, counts as not
        // actively uploaded.
        return activelyUploaded == null ? false : activelyUploaded.booleanValue();
    }
}
