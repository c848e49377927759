/*
 * Base class for Validic-sourced events stored through ORMLite. It adds a from-Validic flag, a UTC
 * offset, a source label and a data string holding the subclass's fields as JSON. Subclasses
 * supply getGson and deserialize(JsonObject). updateDataField writes the @Expose fields of the
 * subclass's holder into data. deserialize() parses data back and hands the object to the
 * subclass. getGsonFields and fromGson move the shared fields between entity and holder, and each
 * chains to GKEvent first.
 */
package com.garvelin.data.gkmodels.validic;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * Abstract base class for Validic entities such as fitness and nutrition
 */
@EasyCopy @EasyParcel
public abstract class GKValidicObject extends GKEvent {

    /**
     * Each subclass returns its own holder, filled with base and subclass fields; updateDataField
     * serializes whatever class it returns.
     */
    abstract protected GKEventGson getGson();

    public static final String SOURCE_JSON_NAME = "source";
    public static final String DATA_JSON_NAME = "data";
    private static final String UTC_OFFSET_JSON_NAME = "utcOffset";
    private static final String FROM_VALIDIC_JSON_NAME = "fromValidic";

    private static final String UTC_OFFSET_FIELD_NAME = "utc_offset";
    private static final String FROM_VALIDIC_FIELD_NAME = "from_validic";

    /**
     * Defaults to true both in Java and in the column, so new rows count as Validic-sourced unless
     * set otherwise.
     */
    @DatabaseField(columnName = FROM_VALIDIC_FIELD_NAME, canBeNull = false, defaultValue = "true")
    protected boolean fromValidic = true;

    /**
     * The column rejects null, yet fromGson copies the holder's value unchecked, so a holder with
     * no utcOffset yields null here.
     */
    @DatabaseField(columnName = UTC_OFFSET_FIELD_NAME, canBeNull = false)
    protected String utcOffset = "";

    public class GKValidicObjectGson extends GKEventGson {
        @SerializedName(FROM_VALIDIC_JSON_NAME)
        public boolean fromValidic;

        @SerializedName(UTC_OFFSET_JSON_NAME)
        public String utcOffset;

        @SerializedName(SOURCE_JSON_NAME)
        public String source;

        @SerializedName(DATA_JSON_NAME)
        public String data;
    }

    /**
     * Non-null column; like utcOffset, it starts as an empty string but is overwritten by whatever
     * fromGson receives.
     */
    @DatabaseField(columnName = "source", canBeNull = false)
    public String source = "";

    /**
     * Stored as a long string because it holds a whole JSON object; this is the column the
     * subclasses lazily read their values from.
     */
    @DatabaseField(columnName = "data", canBeNull = true, dataType = DataType.LONG_STRING)
    public String data = "";

    GKValidicObject() {
        super();
    }

    /**
     * GKEvent's fields first, then the four Validic fields; subclasses call this before their own
     * fromGson.
     */
    void fromGson(GKValidicObjectGson gson) {
        super.fromGson(gson);
        this.fromValidic = gson.fromValidic;
        this.utcOffset = gson.utcOffset;
        this.source = gson.source;
        this.data = gson.data;
    }

    @Override
    public GKValidicObjectGson toGson(Context context) {
        return getGsonFields(new GKValidicObjectGson());
    }

    /**
     * Chains to GKEvent, then adds the Validic fields; returns the same instance it was given, so
     * calls can be nested.
     */
    protected GKValidicObjectGson getGsonFields(GKValidicObjectGson gsonInstance) {
        super.getGsonFields(gsonInstance);
        gsonInstance.fromValidic = fromValidic;
        gsonInstance.utcOffset = utcOffset;
        gsonInstance.source = source;
        gsonInstance.data = data;
        return gsonInstance;
    }

    /**
     * Subclasses override this to include their own fields; this version serializes only the
     * shared ones.
     */
    @Override
    public JsonElement getJsonElement(Context context) {
        GKValidicObjectGson gson = new GKValidicObjectGson();
        getGsonFields(gson);
        return new Gson().toJsonTree(gson, GKValidicObjectGson.class);
    }

    protected abstract void deserialize(JsonObject jsonObject);

    /**
     * Parsing malformed text throws from the Gson parser rather than being skipped.
     */
    public void deserialize() {
        // data must hold a JSON object; any other value is left undeserialized.
        JsonElement element = data == null ? null : (new JsonParser()).parse(data);
        if (element != null && element.isJsonObject()) {
            deserialize(element.getAsJsonObject());
        }
    }

    /**
     * Serializes with excludeFieldsWithoutExposeAnnotation, so only the subclass's own marked
     * fields land in data, ready for a later deserialize() to read them back.
     */
    public void updateDataField() {
        GKEventGson gson = getGson();
        data = (new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()).toJson(gson, gson.getClass());
    }

    /**
     * Creator for the abstract type, obtained from the parceling library by class.
     */
    public static final Parcelable.Creator<GKValidicObject> CREATOR = Parcelables.getCreator(GKValidicObject.class);
}
