/*
 * Maps rows of the fsfoods table, each holding one food ID and a timestamp, and converts them to
 * and from a Gson holder. toGson and getJsonElement fill a GKFatSecretFoodIdGson through
 * getGsonFields, which turns the Date into a string with DateUtil. The constructor taking a holder
 * parses that string back, and it logs a failure instead of throwing. The holder keeps foodId
 * private, so both directions go through its static get and set helpers.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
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

/**
 * Table used to store FatSecret food IDs
 */
@DatabaseTable(tableName = GKFatSecretFoodId.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKFatSecretFoodId extends GKObject  {

    /**
     * Name of table in DB
     */
    public static final String TABLE_NAME = "fsfoods";

    public static final String TIMESTAMP_JSON_NAME = "timestamp";
    /**
     * Stored as a long in an indexed, non-null column, so a row needs a timestamp before it is
     * saved; new instances start with null here.
     */
    @DatabaseField(columnName = "timestamp", canBeNull = false, index = true, dataType = DataType.DATE_LONG)
    public Date timestampGMT;

    public static final String FOOD_ID_FIELD_NAME = "foodfatsecretid";
    private static final String FOOD_ID_JSON_NAME  = "fsFoodId";
    /**
     * Zero is both the Java default and the column default for this value.
     */
    @DatabaseField(columnName = FOOD_ID_FIELD_NAME, canBeNull = false, defaultValue = "0")
    public int foodId;

    public GKFatSecretFoodId() {
        this.timestampGMT = null;
        this.foodId = 0;
    }

    private GKFatSecretFoodIdGson getGsonFields(Context context, GKFatSecretFoodIdGson gson) {
        super.getGsonFields(gson);
        GKFatSecretFoodIdGson.setFoodId(gson, foodId);
        // JSON carries the timestamp as the string DateUtil produces, not as a Date.
        gson.timestamp = DateUtil.formatDateAsISO8601GmtString(timestampGMT);
        return gson;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKFatSecretFoodIdGson gson = new GKFatSecretFoodIdGson();
        getGsonFields(context, gson);
        return new Gson().toJsonTree(gson, GKFatSecretFoodIdGson.class);
    }

    /**
     * JSON representation of a FatSecret food ID
     */
    public class GKFatSecretFoodIdGson extends GKObjectGson implements Gsonable<GKFatSecretFoodId> {
        @SerializedName(TIMESTAMP_JSON_NAME)
        public String timestamp;

        @SerializedName(FOOD_ID_JSON_NAME)
        private int foodId;

        static int getFoodId(GKFatSecretFoodIdGson gson) {
            return gson.foodId;
        }

        static void setFoodId(GKFatSecretFoodIdGson gson, int foodId) {
            gson.foodId = foodId;
        }
    }

    public GKFatSecretFoodId(GKFatSecretFoodIdGson gson) {
        super.fromGson(gson);
        try {
            // If parsing fails, the error is logged with the raw string and timestampGMT keeps its
            // field default of null. Construction still goes on, and foodId is set below.
            this.timestampGMT = DateUtil.parseDateFromISO8601GmtString(gson.timestamp);
        } catch (Exception e) {
            logger.e(Logging.Tags.NONE, "Error parsing timestamp [" + gson.timestamp + "]", e);
        }
        this.foodId = GKFatSecretFoodIdGson.getFoodId(gson);
    }

    public static final Parcelable.Creator<GKFatSecretFoodId> CREATOR = Parcelables.getCreator(GKFatSecretFoodId.class);

    @Override
    public GKFatSecretFoodIdGson toGson(Context context) {
        return getGsonFields(context, new GKFatSecretFoodIdGson());
    }
}
