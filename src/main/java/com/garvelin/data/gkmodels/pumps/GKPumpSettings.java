/*
 * Models a pump's settings as an ORMLite row in pump_settings, a Parcelable, and JSON through the
 * GKPumpSettingsGson mirror. Column names reuse the JSON key constants, so the database column and
 * the JSON key for each setting are the same string. The Gson constructor and toGson move the
 * shared GKPumpObject fields through the parent's fromGson and getGsonFields. They then copy the
 * four settings directly, so the basal array and the bolus object are shared rather than copied.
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

@DatabaseTable(tableName = GKPumpSettings.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKPumpSettings extends GKPumpObject {

    public static final String TABLE_NAME = "pump_settings";
    protected static final String ACTIVE_INSULIN_TIME_JSON_NAME = "activeInsulinTime";
    private static final String QUICK_BOLUS_AMOUNT_JSON_NAME = "quickBolusAmount";
    private static final String BASAL_SETTINGS_JSON_NAME = "basalSettings";
    private static final String BOLUS_SETTINGS_JSON_NAME = "bolusSettings";

    @DatabaseField(columnName = ACTIVE_INSULIN_TIME_JSON_NAME, canBeNull = true)
    public int activeInsulinTime;

    @DatabaseField(columnName = QUICK_BOLUS_AMOUNT_JSON_NAME, canBeNull = true)
    public Integer quickBolusAmount;

    /**
     * This field and bolusSettings are stored as SERIALIZABLE, so ORMLite writes each as one
     * Java-serialized blob, and their types must be Serializable for that to work.
     */
    @DatabaseField(columnName = BASAL_SETTINGS_JSON_NAME, canBeNull = true, dataType = DataType.SERIALIZABLE)
    public GKBasalSettings[] basalSettings;

    @DatabaseField(columnName = BOLUS_SETTINGS_JSON_NAME, canBeNull = true, dataType = DataType.SERIALIZABLE)
    public GKBolusSettings bolusSettings;

    @Override
    public JsonElement getJsonElement(Context ctx) {
        // The cast holds because toGson always builds a GKPumpSettingsGson, even though its
        // declared return type is the parent.
        GKPumpSettingsGson gkPumpSettingsGson = (GKPumpSettingsGson) toGson(ctx);
        return new Gson().toJsonTree(gkPumpSettingsGson, GKPumpSettingsGson.class);
    }

    public static class GKPumpEventSettingsPair {
        public String profileId;
        public String profileName;
        public GKBasalSettings basalSettings;
        public GKBolusSettings bolusSettings;
    }

    protected class GKPumpSettingErrorsGson extends GKPumpObjectErrorGson {

        @SerializedName(ACTIVE_INSULIN_TIME_JSON_NAME)
        public String activeInsulinTime;

        @SerializedName(QUICK_BOLUS_AMOUNT_JSON_NAME)
        public String quickBolusAmount;

        @SerializedName(BASAL_SETTINGS_JSON_NAME)
        public String basalSettings;

        @SerializedName(BOLUS_SETTINGS_JSON_NAME)
        public String bolusSettings;
    }

    /**
     * Keeps the model's own field types, so Gson serialises the basal array and the bolus object
     * as nested JSON.
     */
    public class GKPumpSettingsGson extends GKPumpObjectGson implements Gsonable<GKPumpSettings> {

        @SerializedName(ACTIVE_INSULIN_TIME_JSON_NAME)
        public int activeInsulinTime;

        @SerializedName(QUICK_BOLUS_AMOUNT_JSON_NAME)
        public Integer quickBolusAmount;

        @SerializedName(BASAL_SETTINGS_JSON_NAME)
        public GKBasalSettings[] basalSettings;

        @SerializedName(BOLUS_SETTINGS_JSON_NAME)
        public GKBolusSettings bolusSettings;
    }

    public GKPumpSettings() {
        super();
    }

    public GKPumpSettings(GKPumpSettingsGson gkPumpSettings) {
        super();
        // Parent fields come first. A null quickBolusAmount passes through, while an
        // activeInsulinTime missing from the JSON arrives as the int default 0.
        super.fromGson(gkPumpSettings);
        activeInsulinTime = gkPumpSettings.activeInsulinTime;
        quickBolusAmount = gkPumpSettings.quickBolusAmount;
        basalSettings = gkPumpSettings.basalSettings;
        bolusSettings = gkPumpSettings.bolusSettings;
    }

    @Override
    public GKPumpObjectGson toGson(Context ctx) {
        GKPumpSettingsGson gkPumpSettingsGson = new GKPumpSettingsGson();
        // Fills the shared fields on the new object before the four settings are set.
        getGsonFields(ctx, gkPumpSettingsGson);
        gkPumpSettingsGson.activeInsulinTime = activeInsulinTime;
        gkPumpSettingsGson.quickBolusAmount = quickBolusAmount;
        gkPumpSettingsGson.basalSettings = basalSettings;
        gkPumpSettingsGson.bolusSettings = bolusSettings;
        return gkPumpSettingsGson;
    }

    public static final Parcelable.Creator<GKPumpSettings> CREATOR = Parcelables
            .getCreator(GKPumpSettings.class);
}
