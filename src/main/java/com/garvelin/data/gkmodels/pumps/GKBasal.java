/*
 * Abstract pump basal entry that adds a start time and duration to the pump object fields and
 * exposes them as an insulin entry. copyFrom, fromGson and getGsonFields each run the superclass
 * step first and then move startTime and duration. This way the pump object state is handled
 * before the basal fields. getJsonElement fills a fresh GKBasalGson through getGsonFields and
 * converts it to a Gson tree. The insulin accessors report the medication value and the pump
 * timestamp, and give fixed answers for the extended and initial delivery checks.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKInsulinEntry;
import com.garvelin.data.gkmodels.GKObject;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;

/**
 * Basal data.
 */
public abstract class GKBasal extends GKPumpObject implements GKInsulinEntry {

	/**
	 * Shared by both inner Gson classes so the normal and error JSON shapes use the same keys.
	 */
	private static final String START_TIME_JSON_NAME = "startTime";
    private static final String DURATION_JSON_NAME = "duration";

	public static final Parcelable.Creator<GKBasal> CREATOR = Parcelables.getCreator(GKBasal.class);

	// DB FIELDS --------------------------------------------------------------

	@DatabaseField(columnName="startTime", canBeNull=false)
	public int startTime;

	@DatabaseField(columnName="duration", canBeNull=true)
	public int duration;

	// CONSTRUCTOR ------------------------------------------------------------

	GKBasal() {}

	// INTERFACE: GKObject ----------------------------------------------------

	@Override
	public void copyFrom(GKObject source) {
		super.copyFrom(source);

		// The cast throws ClassCastException if source is not a GKBasal, and by then
		// super.copyFrom has already run.
		startTime = ((GKBasal) source).startTime;
		duration = ((GKBasal) source).duration;
	}

	public void fromGson(GKBasalGson gsonBasal) {
		super.fromGson(gsonBasal);

		startTime = gsonBasal.startTime;
		duration = gsonBasal.duration;
	}

	/**
	 * Fills the caller's object in place and returns that same instance, so a GKBasalGson subtype
	 * can be passed through and filled.
	 */
	GKBasalGson getGsonFields(Context context, GKBasalGson gson) {
        super.getGsonFields(context, gson);
        gson.startTime = startTime;
        gson.duration = duration;

        return gson;
	}

	@Override
    public float getInsulinValue() {
        return getMedicationValue();
    }

    @Override
    public double getInsulinValueAsDouble() {
        return (double) getInsulinValue();
    }

    @Override
	public JsonElement getJsonElement(Context context) {
		Gson gson = new Gson();

		GKBasalGson gsonObj = new GKBasalGson();
		getGsonFields(context, gsonObj);

		return gson.toJsonTree(gsonObj, GKBasalGson.class);
	}

    @Override
    public double getMedicationValueAsDouble() {
        return (double) getMedicationValue();
    }

    /**
     * Widens the int duration column to float for the insulin entry interface.
     */
    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public Float getExtendedDelivery() {
        return null;
    }

    @Override
    public Float getInitialDelivery() {
        return null;
    }

    @Override
    public String getName() {
        return "Basal";
    }

    @Override
    public Date getTimestamp() {
        return pumpTimestamp;
    }

    @Override
    public boolean hasInsulin() {
        return true;
    }

    @Override
    public boolean isExtendedBolus() {
        return false;
    }

    @Override
    public boolean isFromPump() {
        return true;
    }

    // INNER CLASSES ----------------------------------------------------------

	protected static class GKBasalGson extends GKPumpObject.GKPumpObjectGson {
		@SerializedName(START_TIME_JSON_NAME)
		public int startTime;

        @SerializedName(DURATION_JSON_NAME)
        public int duration;
	}

	/**
	 * Uses the same keys as GKBasalGson but String types, so an error payload can carry text for
	 * fields that are ints in normal data.
	 */
	class GKBasalErrorGson extends GKPumpObject.GKPumpObjectErrorGson {
	    @SerializedName(START_TIME_JSON_NAME)
	    public String startTime;

        @SerializedName(DURATION_JSON_NAME)
        public String duration;
	}
}
