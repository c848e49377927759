/*
 * Holds one biometric reading: 25 optional lab and vital values stored as nullable Floats,
 * alongside fields inherited from GKValidicObject. JSON moves through the inner
 * GKValidicBiometricMeasurementGson class. deserialize and the Gson constructor copy its values in
 * with fromGson, while getGson and getJsonElement copy them back out and turn them into a JSON
 * tree. The blood pressure getters round systolic and diastolic to whole numbers, and
 * hasCorruptData flags readings that lack them or round to zero. Each measurement is copied by
 * hand in fromGson, getGson, the copier and the parceler, so a new field must be added to all
 * four.
 */
package com.garvelin.data.gkmodels.validic;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressureEntry;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
@DatabaseTable(tableName = GKValidicBiometricMeasurement.TABLE_NAME)
public class GKValidicBiometricMeasurement extends GKValidicObject implements GKBloodPressureEntry {

    /**
     * Table name read by the DatabaseTable annotation on the class; changing it changes where
     * ORMLite stores these rows.
     */
    public static final String TABLE_NAME = "validic_biometric_measurement";
    /**
     * Android finds a Parcelable's creator through a static field named CREATOR, so the name must
     * stay; the instance comes from the parcel helper library for this class.
     */
    public static final Parcelable.Creator<GKValidicBiometricMeasurement> CREATOR = Parcelables.getCreator(GKValidicBiometricMeasurement.class);

    /**
     * Each measurement is a nullable Float where null means the value was absent, and the JSON,
     * copy and parcel paths all carry null through unchanged.
     */
    public Float bloodCalcium;
    public Float bloodChromium;
    public Float bloodFolicAcid;
    public Float bloodMagnesium;
    public Float bloodPotassium;
    public Float bloodSodium;
    public Float bloodVitaminB12;
    public Float bloodZinc;
    public Float creatineKinase;
    public Float crp;
    public Float diastolic;
    public Float ferritin;
    public Float hdl;
    public Float hscrp;
    public Float il6;
    public Float ldl;
    public Float restingHeartrate;
    public Float systolic;
    public Float testosterone;
    public Float totalCholesterol;
    public Float tsh;
    public Float uricAcid;
    public Float vitaminD;
    public Float whiteCellCount;
    public Float spo2;

    /**
     * No-argument constructor used by the parcel creator, which fills the fields afterwards;
     * ORMLite also needs one to build objects from rows.
     */
    public GKValidicBiometricMeasurement() {}

    /**
     * Copies only the 25 measurement fields; the inherited fields are set by the base class's
     * fromGson, which the Gson constructor calls first.
     */
    private void fromGson(GKValidicBiometricMeasurementGson gson) {
        bloodCalcium = gson.bloodCalcium;
        bloodChromium = gson.bloodChromium;
        bloodFolicAcid = gson.bloodFolicAcid;
        bloodMagnesium = gson.bloodMagnesium;
        bloodPotassium = gson.bloodPotassium;
        bloodSodium = gson.bloodSodium;
        bloodVitaminB12 = gson.bloodVitaminB12;
        bloodZinc = gson.bloodZinc;
        creatineKinase = gson.creatineKinase;
        crp = gson.crp;
        diastolic = gson.diastolic;
        ferritin = gson.ferritin;
        hdl = gson.hdl;
        hscrp = gson.hscrp;
        il6 = gson.il6;
        ldl = gson.ldl;
        restingHeartrate = gson.restingHeartrate;
        systolic = gson.systolic;
        testosterone = gson.testosterone;
        totalCholesterol = gson.totalCholesterol;
        tsh = gson.tsh;
        uricAcid = gson.uricAcid;
        vitaminD = gson.vitaminD;
        whiteCellCount = gson.whiteCellCount;
        spo2 = gson.spo2;
    }

    @Override
    protected void deserialize(JsonObject jsonObject) {
        // A plain Gson instance ignores the Expose annotations, so every JSON key matching a field
        // name is read and absent keys leave that field null. Only the measurement fields are then
        // copied onto this object.
        GKValidicBiometricMeasurementGson gson = new Gson().fromJson(jsonObject, GKValidicBiometricMeasurementGson.class);
        fromGson(gson);
    }

    @Override
    public int getDiastolic() {
        // Unboxing throws NullPointerException when diastolic is null, so check hasCorruptData
        // before calling. Math.round rounds half up, for example 79.5 to 80 and 79.4 to 79.
        return Math.round(diastolic);
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // The context argument is not read. getGson gathers the inherited and measurement fields,
        // and Gson's default settings leave null measurements out of the tree.
        GKValidicBiometricMeasurement.GKValidicBiometricMeasurementGson gson = getGson();
        return new Gson().toJsonTree(gson, GKValidicBiometricMeasurementGson.class);
    }

    @Override
    public int getSystolic() {
        // Same rounding and null behavior as getDiastolic, for example 120.6 becomes 121.
        return Math.round(systolic);
    }

    @Override
    public boolean hasCorruptData() {
        // Any value that rounds to 0 marks the entry as corrupt, for example 0.4 or -0.3. A
        // missing value also marks it as corrupt, since either getter throws on null.
        return systolic == null || diastolic == null || getSystolic() == 0 || getDiastolic() == 0;
    }

    /**
     * JSON shape of a measurement, with each key equal to its Java field name and inherited keys
     * handled by GKValidicObjectGson. It is a non-static inner class, so instances made in getGson
     * hold a reference to the measurement that created them.
     */
    public class GKValidicBiometricMeasurementGson extends GKValidicObjectGson implements Gsonable<GKValidicBiometricMeasurement> {
        @Expose
        @SerializedName("bloodCalcium")
        public Float bloodCalcium;
        @Expose
        @SerializedName("bloodChromium")
        public Float bloodChromium;
        @Expose
        @SerializedName("bloodFolicAcid")
        public Float bloodFolicAcid;
        @Expose
        @SerializedName("bloodMagnesium")
        public Float bloodMagnesium;
        @Expose
        @SerializedName("bloodPotassium")
        public Float bloodPotassium;
        @Expose
        @SerializedName("bloodSodium")
        public Float bloodSodium;
        @Expose
        @SerializedName("bloodVitaminB12")
        public Float bloodVitaminB12;
        @Expose
        @SerializedName("bloodZinc")
        public Float bloodZinc;
        @Expose
        @SerializedName("creatineKinase")
        public Float creatineKinase;
        @Expose
        @SerializedName("crp")
        public Float crp;
        @Expose
        @SerializedName("diastolic")
        public Float diastolic;
        @Expose
        @SerializedName("ferritin")
        public Float ferritin;
        @Expose
        @SerializedName("hdl")
        public Float hdl;
        @Expose
        @SerializedName("hscrp")
        public Float hscrp;
        @Expose
        @SerializedName("il6")
        public Float il6;
        @Expose
        @SerializedName("ldl")
        public Float ldl;
        @Expose
        @SerializedName("restingHeartrate")
        public Float restingHeartrate;
        /**
         * spo2 sits here rather than last; Gson matches keys by name, so field order does not
         * affect the JSON mapping.
         */
        @Expose
        @SerializedName("spo2")
        public Float spo2;
        @Expose
        @SerializedName("systolic")
        public Float systolic;
        @Expose
        @SerializedName("testosterone")
        public Float testosterone;
        @Expose
        @SerializedName("totalCholesterol")
        public Float totalCholesterol;
        @Expose
        @SerializedName("tsh")
        public Float tsh;
        @Expose
        @SerializedName("uricAcid")
        public Float uricAcid;
        @Expose
        @SerializedName("vitaminD")
        public Float vitaminD;
        @Expose
        @SerializedName("whiteCellCount")
        public Float whiteCellCount;

    }

    /**
     * Builds a measurement from already-parsed JSON: the base class's fromGson sets the shared
     * fields first, then the local fromGson sets the measurements.
     */
    public GKValidicBiometricMeasurement(GKValidicBiometricMeasurementGson gson) {
        super.fromGson(gson);
        fromGson(gson);
    }

    @Override
    protected GKValidicBiometricMeasurementGson getGson() {
        GKValidicBiometricMeasurementGson gson = new GKValidicBiometricMeasurementGson();
        // Inherited fields are filled by the base class before the measurement values are copied,
        // so the returned object carries the complete record.
        super.getGsonFields(gson);
        gson.bloodCalcium = bloodCalcium;
        gson.bloodChromium = bloodChromium;
        gson.bloodFolicAcid = bloodFolicAcid;
        gson.bloodMagnesium = bloodMagnesium;
        gson.bloodPotassium = bloodPotassium;
        gson.bloodSodium = bloodSodium;
        gson.bloodVitaminB12 = bloodVitaminB12;
        gson.bloodZinc = bloodZinc;
        gson.creatineKinase = creatineKinase;
        gson.crp = crp;
        gson.diastolic = diastolic;
        gson.ferritin = ferritin;
        gson.hdl = hdl;
        gson.hscrp = hscrp;
        gson.il6 = il6;
        gson.ldl = ldl;
        gson.restingHeartrate = restingHeartrate;
        gson.systolic = systolic;
        gson.testosterone = testosterone;
        gson.totalCholesterol = totalCholesterol;
        gson.tsh = tsh;
        gson.uricAcid = uricAcid;
        gson.vitaminD = vitaminD;
        gson.whiteCellCount = whiteCellCount;
        gson.spo2 = spo2;
        return gson;
    }

    @Override
    public String getSource() {
        // Both getters return inherited fields directly. timestampGMT is null when none was set,
        // and the parceler also restores it as null when none was written.
        return source;
    }

    @Override
    public Date getTimestamp() {
        return timestampGMT;
    }

}
