/*
 * Abstract medication event (oral, insulin, injectable or other) that ORMLite stores by column,
 * that generated helpers parcel and copy, and that converts to and from the GKMedicationGson
 * transfer object. The newInstance overloads choose the concrete subclass from a type string or an
 * insulin type, then set optional fields on the result. Building from GKMedicationGson fills the
 * base event fields and then resolves meter and medicationReference through caches keyed by guid.
 * toGson and getJsonElement go the other way and flatten the meter to its guid. The
 * insulin-delivery getters here return fixed zero or false values.
 */
package com.garvelin.data.gkmodels.meds;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.database.GKMedicationReferenceForeignKeyUpdateCache;
import com.garvelin.data.database.GKMeterForeignKeyUpdateCache;
import com.garvelin.data.gkmodels.GKEvent;
import com.garvelin.data.gkmodels.GKInsulinEntry;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.models.MedicationConstants;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public abstract class GKMedication extends GKEvent implements GKInsulinEntry {

    public static final String MEDICATION_TYPE_JSON_NAME = "type";
    public static final String NAME_JSON_NAME = "name";
    public static final String MEDICATION_GUID_JSON_NAME = "medicationGuid";
    public static final String VALUE_JSON_NAME = "value";
    public static final String UNITS_JSON_NAME = "units";
    public static final String MEDICATION_REFERENCE_JSON_NAME = "medicationReference";
    public static final String INSULIN_PEN_GUID_JSON_NAME = "insulinPenGuid";

    public static final Parcelable.Creator<GKMedication> CREATOR = Parcelables.getCreator(GKMedication.class);

	@DatabaseField(columnName = "name", canBeNull = true)
    public String name;
	/**
	 * The column is non-null with default "0", but the Java field is a boxed Double.
	 */
	@DatabaseField(columnName = "value", canBeNull = false, defaultValue = "0")
    public Double value;
	@DatabaseField(columnName = "units", canBeNull = false, defaultValue = "0")
    public String units;
	@DatabaseField(columnName = "meterGuid", canBeNull = true, foreign = true)
    public GKMeter meter;
	@DatabaseField(columnName = "medicationGuid")
    public String medicationGuid;
	@DatabaseField(columnName = "medicationReference", foreign = true, foreignAutoRefresh = true)
    public GKMedicationReference medicationReference;
	@DatabaseField(columnName = "insulinPenGuid")
    public String insulinPenGuid;
	@DatabaseField(columnName = "manuallyEnteredText", canBeNull = false, defaultValue = "false")
    public boolean manuallyEnteredText;

	protected GKMedication(final String name, final Double value, final String units) {
		this.name = name;
		this.value = value;
		this.units = units;
	}
	
    /**
     * An empty name makes getName fall back to getDisplayNameForUnnamedMedication; units default
     * to the insulin units constant whatever the subclass.
     */
    protected GKMedication() {
    	this.name = "";
    	this.value = 0.0;
    	this.units = MedicationConstants.MedicationType.INSULIN.getUnitsConstant();
    }
    
    /**
     * super.fromGson runs first so the base event fields are set before the medication fields. The
     * reference is looked up by medicationGuid, so the medication guid doubles as the key into the
     * reference cache.
     */
    protected GKMedication(final GKMedicationGson medGson,
                           final GKMeterForeignKeyUpdateCache meterCache,
                           final GKMedicationReferenceForeignKeyUpdateCache medRefCache) {
        super.fromGson(medGson);
        this.name = medGson.name;
        this.medicationGuid = medGson.medicationGuid;
        this.value = medGson.value;
        this.units = medGson.units;
        this.insulinPenGuid = medGson.insulinPenGuid;
        this.meter = meterCache.getForGuid(medGson.meterGuid);
        this.medicationReference = medRefCache.getForGuid(medGson.medicationGuid);
        this.manuallyEnteredText = medGson.manuallyEnteredText;
    }

    public static GKMedication newInstance(String name, Double value, String units, String medicationType) {
        return newInstance(name, value, units, medicationType, null);
    }

    /**
     * Matching is exact and case-sensitive; any other string, for example "insulin" or "Pill",
     * yields a GKOtherMedication. An insulin takes its insulinType from the reference when one is
     * given and null otherwise.
     */
    public static GKMedication newInstance(String name, Double value, String units, String medicationType,
            GKMedicationReference medicationReference) {
        switch (medicationType) {
            case "OralMedication":
                return new GKOralMedication(name, value, units);
            case "Insulin":
                return new GKInsulin(name, value, units, medicationReference != null ? medicationReference.insulinType : null);
            case "InjectableMedication":
                return new GKInjectableMedication(name, value, units);
            default:
                return new GKOtherMedication(name, value, units);
        }
    }

    /**
     * Builds through the four-argument overload, which passes a null reference, so insulin made
     * here has no insulin type.
     */
    public static GKMedication newInstance(String name, Double value, String units, String medicationType,
                                              boolean manuallyEnteredText) {
        GKMedication medication = newInstance(name, value, units, medicationType);
        medication.manuallyEnteredText = manuallyEnteredText;
        return medication;
    }

    public static GKMedication newInstance(String name, Double value, String units, String medicationType,
                                              boolean manuallyEnteredText, String guid) {
        GKMedication medication = newInstance(name, value, units, medicationType, manuallyEnteredText);
        medication.guid = guid;
        return medication;
    }

    /**
     * The reference decides the insulin type inside the delegate, and then medicationGuid and the
     * reference are assigned on every subclass, not only insulin.
     */
    public static GKMedication newInstance(String name, Double value, String units, String medicationType,
                                           String medicationGuid, GKMedicationReference medicationReference) {
        GKMedication medication = newInstance(name, value, units, medicationType, medicationReference);
        medication.medicationGuid = medicationGuid;
        medication.medicationReference = medicationReference;
        return medication;
    }

	/**
	 * This overload always returns GKInsulin. BOLUS, BASAL and PREMIXED are passed to the
	 * four-argument constructor, and any other type uses the three-argument one.
	 */
	public static GKMedication newInstance(String name, Double value, String units, MedicationConstants.InsulinType insulinType) {
        GKMedication medication;
		switch (insulinType) {
		case BOLUS:
		case BASAL:
		case PREMIXED:
			medication = new GKInsulin(name, value, units, insulinType);
			break;
		default:
			medication = new GKInsulin(name, value, units);
			break;
		}
		return medication;
	}

	@Override
	public JsonElement getJsonElement(Context context) {
        GKMedicationGson jsonObj = new GKMedicationGson();
        getGsonFields(context, jsonObj);
		return new Gson().toJsonTree(jsonObj, GKMedicationGson.class);
	}

	@Override
	public GKMedicationGson toGson(Context context) {
		return getGsonFields(context, new GKMedicationGson());
	}

	/**
	 * medicationReference is not written; only medicationGuid is, and the Gson constructor uses it
	 * to look the reference up again. meterGuid stays null when there is no meter.
	 */
	private GKMedicationGson getGsonFields(Context context, GKMedicationGson medGson) {
		super.getGsonFields(medGson);
		medGson.name = this.name;
		medGson.medicationGuid = this.medicationGuid;
		medGson.value = this.value;
		medGson.units = this.units;
		medGson.insulinPenGuid = this.insulinPenGuid;

		if (this.meter != null) {
		    medGson.meterGuid = this.meter.guid;
		}

		medGson.manuallyEnteredText = this.manuallyEnteredText;
		
		return medGson;
	}
	
	/**
	 * Case-insensitive match against the four subclass simple names: "gkinsulin" gives true, and
	 * null gives false because equalsIgnoreCase(null) is false.
	 */
	public static boolean isMedicationClass(String className) {
	    return GKInjectableMedication.class.getSimpleName().equalsIgnoreCase(className) || 
                GKInsulin.class.getSimpleName().equalsIgnoreCase(className) || 
                GKOralMedication.class.getSimpleName().equalsIgnoreCase(className) || 
                GKOtherMedication.class.getSimpleName().equalsIgnoreCase(className);
	}
	
	@Override
	public String getName() {
		final String displayName;
		
	    // Both null and "" count as unnamed.
	    if (this.name == null || this.name.isEmpty()) {
	    	displayName = this.getDisplayNameForUnnamedMedication();
	    } else {
	    	displayName = this.name;
	    }
	    
	    return displayName;
	}

	/**
	 * Only 0, 1 and 2 get specific labels; any other int, such as 3 or -1, keeps the default
	 * "Insulin".
	 */
	public static String getInsulinTypeStringResource(int insulinType) {
	    String insulinTypeString = "Insulin";
		switch (insulinType) {
		case 0:
			insulinTypeString = "Fast Insulin";
			break;
		case 1:
			insulinTypeString = "Combo Insulin";
			break;
		case 2:
			insulinTypeString = "Long Insulin";
			break;
		}
		return insulinTypeString;
	}

    protected abstract String getDisplayNameForUnnamedMedication();
    
    public abstract String getType();
    
    @Override
    public float getMedicationValue() {
    	return (float)value.doubleValue();
    }

    @Override
    public double getMedicationValueAsDouble() {
    	return value;
    }
    
    @Override
    public float getInsulinValue() {
    	return Double.valueOf(getInsulinValueAsDouble()).floatValue();
    }
    
    /**
     * Returns value only when it is non-null and hasInsulin() is true, otherwise 0;
     * getInsulinValue narrows this double to a float.
     */
    @Override
    public double getInsulinValueAsDouble() {
    	if (value != null && hasInsulin()) {
    		return value;
    	} else {
    		return 0;
    	}
    }

    /**
     * Fixed defaults: zero initial and extended delivery, zero duration, not from a pump, and not
     * an extended bolus.
     */
    @Override
    public Float getInitialDelivery() {
    	return 0f;
    }

    @Override
    public Float getExtendedDelivery() {
    	return 0f;
    }

    @Override
    public float getDuration() {
    	return 0f;
    }

    @Override
    public boolean isFromPump() {
    	return false;
    }

    @Override
    public Date getTimestamp() {
        return timestampGMT;
    }

    public String getInsulinPenGuid() {
        return insulinPenGuid;
    }

    public void setInsulinPenGuid(final String insulinPenGuid) {
        this.insulinPenGuid = insulinPenGuid;
    }

    @Override
    public boolean isExtendedBolus() {
        return false;
    }

    /**
     * A non-static inner class, so each instance needs an enclosing GKMedication; getGsonFields
     * supplies that through the implicit this. value is a primitive double here, unlike the
     * entity's Double.
     */
    public class GKMedicationGson extends GKEventGson {
        @SerializedName(NAME_JSON_NAME) public String name;
        @SerializedName(VALUE_JSON_NAME) public double value;
        @SerializedName(UNITS_JSON_NAME) public String units;
        @SerializedName("meterGuid") public String meterGuid;
        @SerializedName(MEDICATION_GUID_JSON_NAME) public String medicationGuid;
        @SerializedName("manuallyEnteredText") public boolean manuallyEnteredText;
        @SerializedName(INSULIN_PEN_GUID_JSON_NAME) public String insulinPenGuid;
    }

    /**
     * Same as GKMedicationGson plus a "type" key.
     */
    public class GKMedicationGsonPrefs extends GKMedicationGson {
        @SerializedName(MEDICATION_TYPE_JSON_NAME) public String type;
    }

}
