/*
 * Base for injection records, adding an integer insulinDelivered and an optional name to the
 * pump-object fields. Values reach it through copyFrom, fromGson or the Gson constructor. toGson
 * and getJsonElement produce JSON whose keys match the database column names. Each step calls the
 * superclass first so the shared pump fields are handled before these two.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;

import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.Gsonable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

public abstract class GKInjectionEvent extends GKPumpObject {

    private static final String INSULIN_DELIVERED_JSON_NAME = "insulinDelivered";
    private static final String NAME_JSON_NAME = "name";

    /**
     * The JSON key constants double as column names, so the database and the JSON use the same
     * names. The column is NOT NULL and starts at 0.
     */
    @DatabaseField(columnName = INSULIN_DELIVERED_JSON_NAME, canBeNull = false)
    private int insulinDelivered = 0;
    @DatabaseField(columnName = NAME_JSON_NAME, canBeNull = true)
    private String name = null;

    GKInjectionEvent() {
        super();
    }

    @Override
    public void copyFrom(GKObject obj) {
        super.copyFrom(obj);
        // The cast throws ClassCastException when obj is some other GKObject, so callers must pass
        // an injection event.
        GKInjectionEvent injectionEvent = (GKInjectionEvent) obj;
        this.insulinDelivered = injectionEvent.insulinDelivered;
        this.name = injectionEvent.name;
    }

    public void fromGson(GKInjectionEventGson gson) {
        super.fromGson(gson);
        this.insulinDelivered = gson.insulinDelivered;
        this.name = gson.name;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // The cast holds because toGson here always builds a GKInjectionEventGson. A subclass
        // overriding toGson must keep returning that type or this cast fails.
        GKInjectionEventGson gson = (GKInjectionEventGson) toGson(context);
        return new Gson().toJsonTree(gson, GKInjectionEventGson.class);
    }

    public GKInjectionEvent(GKInjectionEventGson gson) {
        this.fromGson(gson);
    }

    @Override
    public GKPumpObjectGson toGson(Context context) {
        return getGsonFields(context, new GKInjectionEventGson());
    }

    /**
     * Fills the inherited pump fields through the superclass first, then this class's two fields,
     * and returns the same gson object.
     */
    private GKInjectionEventGson getGsonFields(Context context, GKInjectionEventGson gson) {
        super.getGsonFields(context, gson);
        gson.insulinDelivered = this.insulinDelivered;
        gson.name = this.name;
        return gson;
    }

    public class GKInjectionEventGson extends GKPumpObjectGson {

        @SerializedName(INSULIN_DELIVERED_JSON_NAME)
        public int insulinDelivered;
        @SerializedName(NAME_JSON_NAME)
        public String name;

    }

    /**
     * Mirrors the JSON keys but types insulinDelivered as a String.
     */
    private class GKInjectionEventErrorGson extends GKPumpObjectErrorGson implements Gsonable<GKInjectionEvent> {

        @SerializedName(INSULIN_DELIVERED_JSON_NAME)
        public String insulinDelivered;
        @SerializedName(NAME_JSON_NAME)
        public String name;

    }
}
