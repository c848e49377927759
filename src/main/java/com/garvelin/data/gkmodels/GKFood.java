/*
 * Maps one food entry to the foods table through ORMLite, optionally linked to a GKMeter row
 * through a foreign column, and converts it to and from a Gson holder. On the way out, toGson and
 * getJsonElement fill a GKFoodGson through getGsonFields, which reduces the meter to its guid. On
 * the way in, the constructor taking a GKFoodGson turns that guid back into a GKMeter through a
 * GKMeterForeignKeyUpdateCache. Other constructors build a food from another GKFood, from a time,
 * name and carb value, or from a DetailedFood. The GKCarbEntry getters expose carbs, name,
 * calories and timestamp.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.database.GKMeterForeignKeyUpdateCache;
import com.garvelin.data.models.food.DetailedFood;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * Corresponds to the foods table
 */
@DatabaseTable(tableName = GKFood.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKFood extends GKEvent implements GKCarbEntry {

    /**
     * Name of table in DB
     */
    public static final String TABLE_NAME = "foods";

    /**
     * Each of these constants is both the table column name and the JSON key, so renaming one
     * changes both the schema and the JSON format.
     */
    public static final String NAME_FIELD_NAME = "name";
    public static final String CARBS_FIELD_NAME = "carbs";
    public static final String PROTEIN_FIELD_NAME = "protein";
    public static final String CALORIES_FIELD_NAME = "calories";
    public static final String FAT_FIELD_NAME = "fat";
    public static final String BRAND_FIELD_NAME = "brand";
    public static final String NUMBER_OF_SERVINGS_FIELD_NAME = "numberOfServings";
    public static final String SERVING_QTY_FIELD_NAME = "servingQuantity";
    public static final String SERVING_UNIT_FIELD_NAME = "servingUnit";
    public static final String IMAGE_URL_FIELD_NAME = "imageUrl";
    public static final String SOURCE_FIELD_NAME = "source";
    public static final String EXTERNAL_ID_FIELD_NAME = "externalId";
    public static final String LOCALE_FIELD_NAME = "locale";
    /**
     * A value the source field can hold; any non-null source, this one included, makes
     * isFatSecretFood return false.
     */
    public static final String SOURCE_NUTRITIONIX = "Nutritionix";

    @DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = true)
    public String name;

    @DatabaseField(columnName = BRAND_FIELD_NAME, canBeNull = true)
    public String brand;

    /**
     * carbs is the only nutrient column here with an index.
     */
    @DatabaseField(columnName = CARBS_FIELD_NAME, canBeNull = true, index = true)
    public Float carbs;

    @DatabaseField(columnName = FAT_FIELD_NAME, canBeNull = true)
    public Float fat;

    @DatabaseField(columnName = CALORIES_FIELD_NAME, canBeNull = true)
    public Float calories;

    @DatabaseField(columnName = PROTEIN_FIELD_NAME, canBeNull = true)
    public Float protein;

    /**
     * Foreign column: the row stores only the meter's key, and the JSON side carries it as
     * meterGuid.
     */
    @DatabaseField(columnName = "meterGuid", canBeNull = true, foreign = true)
    public GKMeter meter;

    @DatabaseField(columnName = "manuallyEnteredText", canBeNull = false, defaultValue = "false")
    public boolean manuallyEnteredText;

    @DatabaseField(columnName = NUMBER_OF_SERVINGS_FIELD_NAME, canBeNull = true) public Integer numberOfServings;

    @DatabaseField(columnName = SERVING_QTY_FIELD_NAME, canBeNull = true)
    public Float servingQuantity;

    @DatabaseField(columnName = SERVING_UNIT_FIELD_NAME, canBeNull = true)
    public String servingUnit;

    @DatabaseField(columnName = IMAGE_URL_FIELD_NAME, canBeNull = true)
    public String imageUrl;

    @DatabaseField(columnName = SOURCE_FIELD_NAME)
    public String source;

    @DatabaseField(columnName = EXTERNAL_ID_FIELD_NAME)
    public String externalId;

    @DatabaseField(columnName = LOCALE_FIELD_NAME)
    public String locale;

    /**
     * name starts empty rather than null. meter, numberOfServings, source, externalId and locale
     * are left at Java's null, and manuallyEnteredText at false.
     */
    public GKFood() {
        this.name = "";
        this.brand = null;
        this.carbs = null;
        this.fat = null;
        this.calories = null;
        this.protein = null;
        this.servingQuantity = null;
        this.servingUnit = null;
        this.imageUrl = null;
    }

    private GKFoodGson getGsonFields(Context context, GKFoodGson gson) {
        super.getGsonFields(gson);
        gson.carbs = carbs;
        gson.calories = calories;
        gson.fat = fat;
        gson.protein = protein;
        gson.name = name;
        gson.brand = brand;
        // When no meter is linked, meterGuid is never assigned and stays null in the holder.
        GKMeter meter = this.meter;
        if (meter != null) {
            gson.meterGuid = meter.guid;
        }
        gson.manuallyEnteredText = manuallyEnteredText;
        gson.numberOfServings = numberOfServings;
        gson.servingQuantity = servingQuantity;
        gson.servingUnit = servingUnit;
        gson.imageUrl = imageUrl;
        gson.source = source;
        gson.externalId = externalId;
        gson.locale = locale;
        return gson;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKFoodGson gson = new GKFoodGson();
        getGsonFields(context, gson);
        return new Gson().toJsonTree(gson, GKFoodGson.class);
    }

    /**
     * JSON representation of a food
     */
    public class GKFoodGson extends GKEventGson implements Gsonable<GKFood> {

        @SerializedName(CARBS_FIELD_NAME)
        public Float carbs;

        @SerializedName(PROTEIN_FIELD_NAME)
        public Float protein;

        @SerializedName(CALORIES_FIELD_NAME)
        public Float calories;

        @SerializedName(FAT_FIELD_NAME)
        public Float fat;

        @SerializedName(NAME_FIELD_NAME)
        public String name;

        @SerializedName(BRAND_FIELD_NAME)
        public String brand;

        @SerializedName("meterGuid")
        public String meterGuid;

        @SerializedName("manuallyEnteredText")
        public boolean manuallyEnteredText;

        @SerializedName(NUMBER_OF_SERVINGS_FIELD_NAME)
        public Integer numberOfServings;

        @SerializedName(SERVING_QTY_FIELD_NAME)
        public Float servingQuantity;

        @SerializedName(SERVING_UNIT_FIELD_NAME)
        public String servingUnit;

        @SerializedName(IMAGE_URL_FIELD_NAME)
        public String imageUrl;

        @SerializedName(SOURCE_FIELD_NAME)
        public String source;

        @SerializedName(EXTERNAL_ID_FIELD_NAME)
        public String externalId;

        @SerializedName(LOCALE_FIELD_NAME)
        public String locale;

    }

    public GKFood(GKFoodGson gson, GKMeterForeignKeyUpdateCache meterCache) {
        super.fromGson(gson);
        this.name = gson.name;
        this.brand = gson.brand;
        this.carbs = gson.carbs;
        this.fat = gson.fat;
        this.calories = gson.calories;
        this.protein = gson.protein;
        // The cache turns the guid back into a GKMeter object and is consulted even when meterGuid
        // is null.
        this.meter = meterCache.getForGuid(gson.meterGuid);
        this.manuallyEnteredText = gson.manuallyEnteredText;
        this.numberOfServings = gson.numberOfServings;
        this.servingQuantity = gson.servingQuantity;
        this.servingUnit = gson.servingUnit;
        this.imageUrl = gson.imageUrl;
        this.source = gson.source;
        this.externalId = gson.externalId;
        this.locale = gson.locale;
    }

    /**
     * Copy constructor.
     *
     * @param other
     *            food to copy
     */
    public GKFood(GKFood other) {
        // Shallow copy: the meter and the other object references are shared with other, not
        // cloned.
        super(other);
        this.name = other.name;
        this.brand = other.brand;
        this.carbs = other.carbs;
        this.fat = other.fat;
        this.calories = other.calories;
        this.protein = other.protein;
        this.meter = other.meter;
        this.manuallyEnteredText = other.manuallyEnteredText;
        this.numberOfServings = other.numberOfServings;
        this.servingQuantity = other.servingQuantity;
        this.servingUnit = other.servingUnit;
        this.imageUrl = other.imageUrl;
        this.source = other.source;
        this.externalId = other.externalId;
        this.locale = other.locale;
    }

    public GKFood(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GKFood> CREATOR = Parcelables.getCreator(GKFood.class);

    /**
     * Creates a food with a timestamp, name and carb value.
     *
     * @param time
     *            GMT timestamp
     * @param name
     *            name of the food
     * @param carbs
     *            carb value of the food
     */
    public GKFood(Date time, String name, Float carbs) {
        // Only the timestamp, name and carbs are set, and every field declared here keeps Java's
        // default of null or false. So name can be null, unlike the empty string set by the no-arg
        // constructor.
        this.timestampGMT = time;
        this.name = name;
        this.carbs = carbs;
    }

    @Override
    public GKFoodGson toGson(Context context) {
        return getGsonFields(context, new GKFoodGson());
    }

    @Override
    public boolean isFromPump() {
        // Foods are never pump entries.
        return false;
    }

    @Override
    public Date getTimestamp() {
        return timestampGMT;
    }

    @Override
    public Float getCarbValue() {
        return carbs;
    }

    @Override
    public String getCarbName() {
        return name;
    }

    @Override
    public Float getCalories() {
        return calories;
    }

    public boolean isBrandSet() {
        // Example: null or "" gives false, and any string of one or more characters gives true.
        return brand != null && brand.length() > 0;
    }

    public String getBrandName() {
        return brand;
    }

    public boolean isFatSecretFood() {
        // True only when all five conditions hold. For example, the no-arg constructor's empty
        // name, any non-null source such as SOURCE_NUTRITIONIX, or a non-null externalId set by
        // the DetailedFood constructor each make it false.
        return !manuallyEnteredText &&
                source == null &&
                externalId == null &&
                name != null &&
                !name.isEmpty();
    }

    /**
     * floatValue is called on the serving quantity and the calories, so a null for either throws
     * NullPointerException. Fields not assigned here, such as carbs, fat, protein, source and
     * meter, keep their Java defaults.
     */
    public GKFood(DetailedFood food) {
        externalId = food.getExternalId();
        name = food.getFoodName();
        imageUrl = food.getPhoto();
        servingQuantity = food.getServingQuantity().floatValue();
        servingUnit = food.getServingUnit();
        calories = food.getCalories().floatValue();
        brand = food.getBrandName();
    }

}
