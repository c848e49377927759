/*
 * Holds a set of meal begin values, glucose thresholds, a meter unit and a prime-detection
 * setting, and converts them to and from JSON through the inner GKPreferencesGson shape. The
 * no-argument constructor fills every field from the *_DEFAULT constants and an unset meter unit.
 * The JsonObject and String constructors parse JSON into GKPreferencesGson and apply it through
 * fromPreferencesGson, while toGson and getJsonElement go the other way through getGsonFields. In
 * memory, meter units are BloodGlucoseUnits int values and prime detection is an enum; in JSON
 * they are a sync string and the enum's jsonLabel.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.models.BloodGlucoseUnits;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
public class GKPreferences extends EasyParcelable implements Comparable<GKPreferences>{

	/**
	 * Defaults applied by the no-argument constructor. The JSON constructors do not fall back to
	 * these numeric defaults for missing keys, because GKPreferencesGson's int fields then stay 0.
	 */
	public static final int BREAKFAST_BEGIN_DEFAULT = 18000;
	public static final int DINNER_BEGIN_DEFAULT = 54000;
	public static final int LUNCH_BEGIN_DEFAULT = 36000;
	public static final int MIDNIGHT_SNACK_BEGIN_DEFAULT = 75600;
	public static final int BEFORE_MEAL_GLUCOSE_DEFAULT = 13000;
	public static final int AFTER_MEAL_GLUCOSE_DEFAULT = 18000;
	public static final int NORMAL_GLUCOSE_MIN_DEFAULT = 7000;
	/**
	 * Also used by fromPreferencesGson when a JSON primeDetection label is not recognised.
	 */
	public static final PrimeDetection PRIME_DETECTION_DEFAULT = PrimeDetection.DISABLED;

	public static final String BREAKFAST_BEGIN_JSON_NAME = "breakfastBegin"; 
	public static final String LUNCH_BEGIN_JSON_NAME = "lunchBegin"; 
	public static final String DINNER_BEGIN_JSON_NAME = "dinnerBegin"; 
	public static final String MIDNIGHT_SNACK_BEGIN_JSON_NAME = "midnightSnackBegin"; 
	public static final String BEFORE_MEAL_NORMAL_GLUCOSE_MAX_JSON_NAME = "beforeMealNormalGlucoseMax"; 
	public static final String AFTER_MEAL_NORMAL_GLUCOSE_MAX_JSON_NAME = "afterMealNormalGlucoseMax"; 
	public static final String NORMAL_GLUCOSE_MIN_JSON_NAME = "normalGlucoseMin"; 
	public static final String METER_UNITS_JSON_NAME = "meterUnits"; 
	public static final String PRIME_DETECTION_JSON_NAME = "primeDetection";

	public int breakfastBegin;
	public int dinnerBegin;
	public int lunchBegin;
	public int midnightSnackBegin;
	public int beforeMealNormalGlucoseMax;
	public int afterMealNormalGlucoseMax;
	public int normalGlucoseMin;
	/**
	 * Holds a BloodGlucoseUnits int value, not the sync string that appears in JSON.
	 */
	public int meterUnits;
	public PrimeDetection primeDetection;

	public GKPreferences() {
		super();
		breakfastBegin = BREAKFAST_BEGIN_DEFAULT;
		dinnerBegin = DINNER_BEGIN_DEFAULT;
		lunchBegin = LUNCH_BEGIN_DEFAULT;
		midnightSnackBegin = MIDNIGHT_SNACK_BEGIN_DEFAULT;
		beforeMealNormalGlucoseMax = BEFORE_MEAL_GLUCOSE_DEFAULT;
		afterMealNormalGlucoseMax = AFTER_MEAL_GLUCOSE_DEFAULT;
		normalGlucoseMin = NORMAL_GLUCOSE_MIN_DEFAULT;
		meterUnits = BloodGlucoseUnits.NOT_SET.getValue();
		primeDetection = PRIME_DETECTION_DEFAULT;
	}

	/**
	 * Copies each field into the given JSON shape, converting meterUnits from its int value to a
	 * sync string and primeDetection to its jsonLabel, and returns the same instance.
	 */
	private GKPreferencesGson getGsonFields(Context context, GKPreferencesGson json){
		json.breakfastBegin = breakfastBegin;
		json.dinnerBegin = dinnerBegin;
		json.lunchBegin = lunchBegin;
		json.midnightSnackBegin = midnightSnackBegin;
		json.beforeMealNormalGlucoseMax = beforeMealNormalGlucoseMax;
		json.afterMealNormalGlucoseMax = afterMealNormalGlucoseMax;
		json.normalGlucoseMin = normalGlucoseMin;
		json.meterUnits = BloodGlucoseUnits.getUnitFromValue(meterUnits).toSyncValue();
		json.primeDetection = primeDetection.jsonLabel;
		return json;
	}

	/**
	 * Reverse of getGsonFields, and json must be non-null. An unknown prime label comes back null
	 * from fromJsonLabel and is replaced by PRIME_DETECTION_DEFAULT, so primeDetection is never
	 * null after this call.
	 */
	void fromPreferencesGson(GKPreferencesGson json) {
		breakfastBegin = json.breakfastBegin;
		dinnerBegin = json.dinnerBegin;
		lunchBegin = json.lunchBegin;
		midnightSnackBegin = json.midnightSnackBegin;
		beforeMealNormalGlucoseMax = json.beforeMealNormalGlucoseMax;
		afterMealNormalGlucoseMax = json.afterMealNormalGlucoseMax;
		normalGlucoseMin = json.normalGlucoseMin;
		meterUnits = BloodGlucoseUnits.fromSyncValue(json.meterUnits).getValue();
		primeDetection = PrimeDetection.fromJsonLabel(json.primeDetection);
		if (primeDetection == null) primeDetection = PRIME_DETECTION_DEFAULT;
	}

	/**
	 * Declaration order fixes the enum's compareTo order, so ENABLED sorts before DISABLED.
	 */
	public enum PrimeDetection {
		ENABLED("enabled"),
		DISABLED("disabled");

		public final String jsonLabel;

		PrimeDetection(String jsonLabel) {
			this.jsonLabel = jsonLabel;
		}

		/**
		 * Matching is exact and case-sensitive. Null gives DISABLED, "enabled" and "disabled" map
		 * to their constants, and anything else, for example "Enabled", returns null for the
		 * caller to handle.
		 */
		public static PrimeDetection fromJsonLabel(String jsonLabel) {
			if (jsonLabel == null) return DISABLED;
			switch(jsonLabel) {
				case "enabled":
					return ENABLED;
				case "disabled":
					return DISABLED;
			}
			return null;
		}
	}

	/**
	 * Builds the same shape as toGson, then has a new Gson render it as a tree keyed by the
	 * *_JSON_NAME strings, for example "breakfastBegin":18000 and "primeDetection":"disabled" for
	 * a default object.
	 */
	public JsonElement getJsonElement(Context context){

		GKPreferencesGson json = new GKPreferencesGson();

		this.getGsonFields(context, json);

		Gson gson = new Gson();
		JsonElement element = gson.toJsonTree(json, GKPreferencesGson.class);

		return element;
	}

	public GKPreferencesGson toGson(Context context){

		GKPreferencesGson json = new GKPreferencesGson();

		this.getGsonFields(context, json);

		return json;
	}

	/**
	 * Class used for Gson serialization of the GKPreferences object
	 *
	 */
	class GKPreferencesGson{
		@SerializedName(BREAKFAST_BEGIN_JSON_NAME)
		public int breakfastBegin;

		@SerializedName(DINNER_BEGIN_JSON_NAME)
		public int dinnerBegin;

		@SerializedName(LUNCH_BEGIN_JSON_NAME)
		public int lunchBegin;

		@SerializedName(MIDNIGHT_SNACK_BEGIN_JSON_NAME)
		public int midnightSnackBegin;

		@SerializedName(BEFORE_MEAL_NORMAL_GLUCOSE_MAX_JSON_NAME)
		public int beforeMealNormalGlucoseMax;

		@SerializedName(AFTER_MEAL_NORMAL_GLUCOSE_MAX_JSON_NAME)
		public int afterMealNormalGlucoseMax;

		@SerializedName(NORMAL_GLUCOSE_MIN_JSON_NAME)
		public int normalGlucoseMin;

		@SerializedName(METER_UNITS_JSON_NAME)
		public String meterUnits;

		@SerializedName(PRIME_DETECTION_JSON_NAME)
		public String primeDetection;
	}

	/**
	 * Gson parses the object into GKPreferencesGson and fromPreferencesGson applies it, so fields
	 * absent from json become 0 rather than the defaults.
	 */
	public GKPreferences(JsonObject json) {
		super();

		Gson gson = new Gson();
		GKPreferencesGson jsonObject = gson.fromJson(json, GKPreferencesGson.class);

		this.fromPreferencesGson(jsonObject);
	}

	/**
	 * prefs must be JSON text for an object. For a null or empty string Gson returns null, and
	 * fromPreferencesGson then throws NullPointerException.
	 */
	public GKPreferences(String prefs){
		super();

		Gson gson = new Gson();
		GKPreferencesGson jsonObject = gson.fromJson(prefs, GKPreferencesGson.class);

		this.fromPreferencesGson(jsonObject);
	}

	/**
	 * Compares fields in declaration order and returns at the first difference, so breakfastBegin
	 * dominates: 18000 against 19000 is negative whatever the later fields hold. The result is 0
	 * only when every field matches.
	 */
	@Override
	public int compareTo(GKPreferences another) {

		if(another.breakfastBegin != breakfastBegin) return Integer.compare(breakfastBegin, another.breakfastBegin);

		if(another.dinnerBegin != dinnerBegin) return Integer.compare(dinnerBegin, another.dinnerBegin);

		if(another.lunchBegin != lunchBegin) return Integer.compare(lunchBegin, another.lunchBegin);

		if(another.midnightSnackBegin != midnightSnackBegin) return Integer.compare(midnightSnackBegin, another.midnightSnackBegin);

		if(another.beforeMealNormalGlucoseMax != beforeMealNormalGlucoseMax) return Integer.compare(beforeMealNormalGlucoseMax, another.beforeMealNormalGlucoseMax);

		if(another.afterMealNormalGlucoseMax != afterMealNormalGlucoseMax) return Integer.compare(afterMealNormalGlucoseMax, another.afterMealNormalGlucoseMax);

		if(another.normalGlucoseMin != normalGlucoseMin) return Integer.compare(normalGlucoseMin, another.normalGlucoseMin);

		if(another.meterUnits != meterUnits) return Integer.compare(meterUnits, another.meterUnits);

		// A null primeDetection sorts before any enum value; otherwise the enum's declaration
		// order decides.
		if(another.primeDetection != primeDetection) return primeDetection == null ? -1 : another.primeDetection == null ? 1 : primeDetection.compareTo(another.primeDetection);

		return 0;
	}

	/**
	 * Parcel creator that Parcelables looks up for this class.
	 */
	public static final Parcelable.Creator<GKPreferences> CREATOR = Parcelables.getCreator(GKPreferences.class);
}
