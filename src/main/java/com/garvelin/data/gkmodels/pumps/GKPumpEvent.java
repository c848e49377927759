/*
 * Pump event record stored in the pump_events table and exchanged as JSON, adding a Type to the
 * shared pump-object fields. On the way out, toGson creates a GKPumpEventGson, getGsonFields fills
 * the inherited fields through the parent and then sets the type string, and getJsonElement turns
 * the holder into a Gson tree. On the way in, the constructor that takes a GKPumpEventGson fills
 * the parent fields and maps the type string back through Type.fromString. The enum is written as
 * its lowercase names in JSON and, with ENUM_INTEGER, as an integer column in the database.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.Gsonable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyParcel
@EasyCopy
@DatabaseTable(tableName = GKPumpEvent.TABLE_NAME)
public class GKPumpEvent extends GKPumpObject {

    // region Parcelable constructor

    public static final Parcelable.Creator<GKPumpEvent> CREATOR = Parcelables.getCreator(GKPumpEvent.class);

    // endregion

    // region Ormlite constructor

    public GKPumpEvent() {}

    public static final String TABLE_NAME = "pump_events";

    // endregion

    // region gson

    private class GKPumpEventErrorGson extends GKPumpObjectErrorGson {
        @SerializedName(TYPE_JSON_NAME)
        public String type;
    }

    public class GKPumpEventGson extends GKPumpObjectGson implements Gsonable<GKPumpEvent> {

        @SerializedName(TYPE_JSON_NAME)
        public String type;

    }

    private GKPumpEventGson getGsonFields(Context context, GKPumpEventGson jsonObject) {
        super.getGsonFields(context, jsonObject);
        // An enum value whose toString is empty would be sent as null. That keeps the JSON type
        // key to the three known lowercase names.
        jsonObject.type = !type.toString().isEmpty() ? type.toString() : null;
        return jsonObject;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // The cast holds because toGson in this class always builds a GKPumpEventGson.
        GKPumpEventGson jsonObject = (GKPumpEventGson) toGson(context);
        // Passing the concrete holder class makes Gson serialise the type field together with the
        // fields inherited from the parent holders.
        return new Gson().toJsonTree(jsonObject, GKPumpEventGson.class);
    }

    public GKPumpEvent(GKPumpEventGson gkPumpEventGson) {
        super.fromGson(gkPumpEventGson);
        // Any string other than the three known names maps to a null type, and the type column
        // does not accept null.
        type = Type.fromString(gkPumpEventGson.type);
    }

    @Override
    public GKPumpObject.GKPumpObjectGson toGson(Context context) {
        return getGsonFields(context, new GKPumpEventGson());
    }


    // endregion

    public enum Type {
        /**
         * ENUM_INTEGER stores these constants by ordinal in the type column, so inserting or
         * reordering them changes what existing rows read back as.
         */
        RESERVOIR_CHANGE, PRIME_CANULA, PRIME_TUBING;

        private static final String RESERVOIR_CHANGE_STRING = "reservoir_change";
        private static final String PRIME_CANULA_STRING = "prime_canula";
        private static final String PRIME_TUBING_STRING = "prime_tubing";

        @Override
        public String toString() {
            // Gives the lowercase name used in JSON. RESERVOIR_CHANGE, for example, becomes
            // reservoir_change.
            switch (this) {
                case RESERVOIR_CHANGE:
                    return RESERVOIR_CHANGE_STRING;
                case PRIME_CANULA:
                    return PRIME_CANULA_STRING;
                case PRIME_TUBING:
                    return PRIME_TUBING_STRING;
                default:
                    return "";
            }
        }

        /**
         * Reverses toString: "prime_tubing" gives PRIME_TUBING. Any other string, including the
         * same name in different case, gives null.
         */
        public static Type fromString(String type) {
            switch (type) {
                case RESERVOIR_CHANGE_STRING:
                    return RESERVOIR_CHANGE;
                case PRIME_CANULA_STRING:
                    return PRIME_CANULA;
                case PRIME_TUBING_STRING:
                    return PRIME_TUBING;
                default:
                    return null;
            }
        }

    }

    private static final String TYPE_JSON_NAME = "type";
    private static final String TYPE_FIELD_NAME = "type";

    /**
     * The column is declared not null, so an event needs a type before it is stored.
     */
    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.ENUM_INTEGER, canBeNull = false)
    public Type type;
}
