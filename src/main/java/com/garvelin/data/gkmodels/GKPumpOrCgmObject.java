/*
 * Abstract layer over GKObject that adds no fields and passes construction, JSON parsing and JSON
 * building through to it. The JsonObject constructor runs GKObject's JSON constructor, then parses
 * the same JSON into GKPumpOrCgmObjectGson and applies it with fromGson, which here just calls
 * GKObject.fromGson. Subclasses must supply toGson, and getGsonFields fills the inherited fields.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyParcel
public abstract class GKPumpOrCgmObject extends GKObject {

    protected GKPumpOrCgmObject() {
        super();
    }

    protected GKPumpOrCgmObject(Parcel in) {
        super(in);
    }

    public class GKPumpOrCgmObjectErrorGson {

        protected GKPumpOrCgmObjectErrorGson() {
        }
    }

    /**
     * Static nested Gson shape that adds no fields to GKObjectGson.
     */
    public static class GKPumpOrCgmObjectGson extends GKObjectGson {

        protected GKPumpOrCgmObjectGson() {

        }
    }



    public void fromGson(GKPumpOrCgmObjectGson json) {
        super.fromGson(json);
    }

    /**
     * The JSON is parsed twice, once inside super(json) and once here, so any field both steps set
     * ends with the value from fromGson.
     */
    protected GKPumpOrCgmObject(JsonObject json) {
        super(json);

        Gson gson = new Gson();
        GKPumpOrCgmObjectGson jsonObject = gson.fromJson(json, GKPumpOrCgmObjectGson.class);
        this.fromGson(jsonObject);
    }

    @Override
    public abstract GKPumpOrCgmObjectGson toGson(Context context);

    /**
     * Fills the inherited GKObject fields into json and returns the same instance.
     */
    protected GKPumpOrCgmObjectGson getGsonFields(Context context, GKPumpOrCgmObjectGson json) {

        super.getGsonFields(json);

        return json;
    }

    /**
     * Copy constructor that delegates wholly to GKObject's copy constructor.
     */
    protected GKPumpOrCgmObject(GKPumpOrCgmObject copy) {
        super(copy);
    }

    public static final Parcelable.Creator<GKPumpOrCgmObject> CREATOR = Parcelables.getCreator(GKPumpOrCgmObject.class);
}
