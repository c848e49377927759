/*
 * Abstract base for pattern statistics records that are stored through ORMLite and converted to
 * and from a flat Gson holder. The holder-taking constructor parses the holder's ISO-8601 date
 * strings into Date fields. In the other direction, getGsonFields copies fields back into a holder
 * and formats updatedAt as an ISO-8601 GMT string. Subclasses add their own columns, implement
 * getJsonElement, and chain to both the holder constructor and getGsonFields so that the shared
 * fields are handled here.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.util.DateUtil;
import com.google.gson.JsonElement;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public abstract class GKPatternsObjectFromServer extends GKNonSsv2Object {
    // Locations are uri paths
    public static final String GK_PATTERNS_FROM_SERVER_LOCATION = "patterns/";

    public static final String GK_PATTERNS_CGM_PARAM = "cgm_device";
    public static final String GK_PATTERNS_CGM_VALUE = "cgm";

    public static final String GK_PATTERNS_SMBG_PARAM = "bg_meter";
    public static final String GK_PATTERNS_SMBG_VALUE = "smbg";

    //JSON Fields
    private static final String
            ID_NAME = "id",
            UPDATED_AT_NAME = "updatedAt",
            INTERVAL_START_DATE_NAME = "intervalStartDate",
            INTERVAL_END_DATE_NAME = "intervalEndDate",
            DESCRIPTIVE_STATEMENT_NAME = "descriptiveStatement",
            COMMENT_STATEMENT_NAME = "commentStatement",
            SHORT_STATEMENT_NAME = "shortStatement",
            ERROR_MESSAGE_NAME = "errorMessage",
            DEEP_LINK_NAME = "deepLink",
            EXCEPTION_STATEMENT_NAME = "exceptionStatement",
            COMMENT_URL_NAME = "commentUrl";

    // DB Fields
    public static final String ERROR_CODE_FIELD_NAME = "errorCode",
            DATA_TYPE_FIELD_NAME = "dataType",
            DATE_INTERVAL_SPAN_FIELD_NAME = "dateIntervalSpan",
            SYNC_TIMESTAMP_FIELD_NAME = "syncTimestamp";

    /**
     * Primary key column. ORMLite identifies rows by this string, so two records with the same id
     * map to the same row.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = "id",
            id = true)
    public String id;

    /**
     * Stored as epoch milliseconds (DATE_LONG) and indexed. The column is declared NOT NULL, so
     * persisting a record whose syncTimestamp is null fails at the database.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = SYNC_TIMESTAMP_FIELD_NAME,
            dataType = DataType.DATE_LONG,
            index = true)
    public Date syncTimestamp;

    @DatabaseField(
            canBeNull = false,
            columnName = "updatedAt",
            dataType = DataType.DATE_LONG)
    public Date updatedAt;

    @DatabaseField(
            canBeNull = false,
            columnName = DATA_TYPE_FIELD_NAME)
    public String dataType;

    /**
     * Unlike the timestamps above, the interval bounds are nullable columns, though they are still
     * indexed and stored as epoch milliseconds.
     */
    @DatabaseField(
            columnName = "intervalStartDate",
            dataType = DataType.DATE_LONG,
            index = true)
    public Date intervalStartDate;

    @DatabaseField(
            columnName = "intervalEndDate",
            dataType = DataType.DATE_LONG,
            index = true)
    public Date intervalEndDate;

    /**
     * A boxed Integer, so null can be told apart from 0 in memory, but the column itself is NOT
     * NULL.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = DATE_INTERVAL_SPAN_FIELD_NAME)
    public Integer dateIntervalSpan;

    @DatabaseField(columnName = "descriptiveStatement")
    public String descriptiveStatement;

    @DatabaseField(columnName = "commentStatement")
    public String commentStatement;

    @DatabaseField(columnName = "shortStatement")
    public String shortStatement;

    /**
     * errorCode and errorMessage are both NOT NULL columns, so every stored record must carry
     * values for both.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = ERROR_CODE_FIELD_NAME)
    public Integer errorCode;

    @DatabaseField(
            canBeNull = false,
            columnName = "errorMessage")
    public String errorMessage;

    @DatabaseField(columnName = "deepLink")
    public String deepLink;

    @DatabaseField(columnName = "exceptionStatement")
    public String exceptionStatement;

    @DatabaseField(columnName = "commentUrl")
    public String commentUrl;

    /**
     * Obtained from Parcelables for this class rather than built here.
     */
    public static final Parcelable.Creator<GKPatternsObjectFromServer> CREATOR = Parcelables.getCreator(GKPatternsObjectFromServer.class);

    /**
     * Fills the shared fields of the given holder and returns that same object, so a subclass can
     * cast the result back to its own holder type. updatedAt is formatted as an ISO-8601 GMT
     * string. id, syncTimestamp, the interval dates and deepLink are not assigned here and keep
     * whatever the holder already held.
     */
    protected GKPatternsObjectFromServerGson getGsonFields(Context context, GKPatternsObjectFromServerGson gkPatternsObjectGson) {
        gkPatternsObjectGson.updatedAt = DateUtil.formatDateAsISO8601GmtString(this.updatedAt);
        gkPatternsObjectGson.dataType = this.dataType;
        gkPatternsObjectGson.dateIntervalSpan = this.dateIntervalSpan;
        gkPatternsObjectGson.descriptiveStatement = this.descriptiveStatement;
        gkPatternsObjectGson.commentStatement = this.commentStatement;
        gkPatternsObjectGson.shortStatement = this.shortStatement;
        gkPatternsObjectGson.errorCode = this.errorCode;
        gkPatternsObjectGson.errorMessage = this.errorMessage;
        gkPatternsObjectGson.exceptionStatement = this.exceptionStatement;
        gkPatternsObjectGson.commentUrl = this.commentUrl;

        return gkPatternsObjectGson;
    }

    /**
     * Implemented by each concrete subclass to produce its JSON tree.
     */
    public abstract JsonElement getJsonElement(Context context);

    /**
     * Flat holder mirroring the model, with dates as strings and numbers as boxed Integers, so
     * that missing values stay null.
     */
    public static class GKPatternsObjectFromServerGson extends GKNonSsv2ObjectGson{
        public String id;
        public String syncTimestamp;
        public String updatedAt;
        public String dataType;
        public String intervalStartDate;
        public String intervalEndDate;
        public Integer dateIntervalSpan;
        public String descriptiveStatement;
        public String commentStatement;
        public String shortStatement;
        public Integer errorCode;
        public String errorMessage;
        public String deepLink;
        public String exceptionStatement;
        public String commentUrl;
    }

    /**
     * ORMLite builds rows through a no-arg constructor, and subclasses chain to this one.
     */
    public GKPatternsObjectFromServer() { }

    /**
     * Copies every field from the holder. The four date strings go through DateUtil's ISO-8601 GMT
     * parser, and everything else is assigned directly, sharing the same String and Integer
     * references.
     */
    public GKPatternsObjectFromServer(GKPatternsObjectFromServerGson gkPatternsObjectGson){
        this.syncTimestamp = DateUtil.parseDateFromISO8601GmtString(gkPatternsObjectGson.syncTimestamp);
        this.updatedAt = DateUtil.parseDateFromISO8601GmtString(gkPatternsObjectGson.updatedAt);
        this.dataType = gkPatternsObjectGson.dataType;
        this.intervalStartDate = DateUtil.parseDateFromISO8601GmtString(gkPatternsObjectGson.intervalStartDate);
        this.intervalEndDate = DateUtil.parseDateFromISO8601GmtString(gkPatternsObjectGson.intervalEndDate);
        this.dateIntervalSpan = gkPatternsObjectGson.dateIntervalSpan;
        this.descriptiveStatement = gkPatternsObjectGson.descriptiveStatement;
        this.commentStatement = gkPatternsObjectGson.commentStatement;
        this.shortStatement = gkPatternsObjectGson.shortStatement;
        this.errorCode = gkPatternsObjectGson.errorCode;
        this.errorMessage = gkPatternsObjectGson.errorMessage;
        this.deepLink = gkPatternsObjectGson.deepLink;
        this.exceptionStatement = gkPatternsObjectGson.exceptionStatement;
        this.commentUrl = gkPatternsObjectGson.commentUrl;
        this.id = gkPatternsObjectGson.id;
    }
}
