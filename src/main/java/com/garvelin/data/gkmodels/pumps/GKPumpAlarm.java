/*
 * Pump alarm record stored in the pump_alarms table. It adds a single text value to the
 * pump-object fields. It converts to and from GKPumpAlarmGson in the same order as the other pump
 * models: the superclass fields first, then value. EasyParcel and EasyCopy annotations, with the
 * CREATOR field, handle parcelling and copying.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.Gsonable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKPumpAlarm.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKPumpAlarm extends GKPumpObject {

    public static final String TABLE_NAME = "pump_alarms";
    private static final String VALUE_JSON_NAME = "value";

    public static final Parcelable.Creator<GKPumpAlarm> CREATOR = Parcelables.getCreator(GKPumpAlarm.class);

    /**
     * The column is NOT NULL but the field starts null, so value must be set before the row is
     * saved.
     */
    @DatabaseField(columnName = VALUE_JSON_NAME, canBeNull = false)
    public String value = null;

    public GKPumpAlarm() {
        super();
    }

    /**
     * Builds from JSON, with the inherited fields handled by the superclass first.
     */
    public GKPumpAlarm(GKPumpAlarmGson gson) {
        super.fromGson(gson);
        this.value = gson.value;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // The cast holds because toGson here always builds a GKPumpAlarmGson.
        GKPumpAlarmGson gson = (GKPumpAlarmGson) toGson(context);
        return new Gson().toJsonTree(gson, GKPumpAlarmGson.class);
    }

    @Override
    public GKPumpObjectGson toGson(Context context) {
        return getGsonFields(context, new GKPumpAlarmGson());
    }

    /**
     * Fills the inherited pump fields first, then value, and returns the same gson object.
     */
    private GKPumpAlarmGson getGsonFields(Context context, GKPumpAlarmGson gson) {
        super.getGsonFields(context, gson);
        gson.value = this.value;
        return gson;
    }

    public class GKPumpAlarmGson extends GKPumpObjectGson implements Gsonable<GKPumpAlarm> {

        @SerializedName(VALUE_JSON_NAME)
        public String value;

    }

    private class GKPumpAlarmErrorGson extends GKPumpObjectErrorGson {

        @SerializedName(VALUE_JSON_NAME)
        public String value;

    }
}
