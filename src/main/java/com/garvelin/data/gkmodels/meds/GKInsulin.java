/*
 * Models an insulin dose record stored in the insulins table, adding to the base medication an
 * insulin type, delivery and priming flags, and overrides for the value and the compatible pen.
 * Server JSON arrives as a GKInsulinGson, and the matching constructor copies it field by field,
 * turning the type string into an enum and the ISO 8601 updatedAt string into milliseconds. toGson
 * and getJsonElement go the other way through getGsonFields. When reading, overrides take
 * precedence: the value getters return overrideValue when it is set, and
 * getReferenceCompatiblePenIdValue prefers the override pen id. primedStatus derives the priming
 * state from the accepted and suspected flags.
 */
package com.garvelin.data.gkmodels.meds;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.database.GKMedicationReferenceForeignKeyUpdateCache;
import com.garvelin.data.database.GKMeterForeignKeyUpdateCache;
import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.data.models.MedicationConstants;
import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
@DatabaseTable(tableName = GKInsulin.TABLE_NAME)
@EasyParcel
@EasyCopy
public class GKInsulin extends GKMedication {

	public static final String TABLE_NAME = "insulins";
	public static final Parcelable.Creator<GKInsulin> CREATOR = Parcelables.getCreator(GKInsulin.class);
	// These constants serve as the database column names, and GKInsulinGson declares fields with
	// the same names.
	public static final String INSULIN_TYPE_JSON_NAME = "insulinType";
	public static final String DEVICE_DELIVERED_JSON_NAME = "deviceDelivered";
	public static final String SUSPECTED_PRIME = "suspectedPrime";
	public static final String ACCEPTED_PRIME = "acceptedPrime";
	public static final String UPDATED_AT_TIMESTAMP = "updatedAtTimestamp";
	public static final String INCOMPLETE_JSON_NAME = "incomplete";
	public static final String EDITABLE_JSON_NAME = "editable";
	public static final String OVERRIDE_VALUE_JSON_NAME = "overrideValue";
	public static final String OVERRIDE_REFERENCE_COMPATIBLE_PEN_ID_JSON_NAME =
			"overrideReferenceCompatiblePenId";
	public static final String COMPATIBLE_PEN_INCREMENTS_JSON_NAME = "compatiblePenIncrements";
	public static final String REFERENCE_COMPATIBLE_PEN_ID_JSON_NAME =
			"referenceCompatiblePenId";
	public static final String OVERRIDDEN_AT_JSON_NAME = "overriddenAt";

	@DatabaseField(columnName = INSULIN_TYPE_JSON_NAME)
	public MedicationConstants.InsulinType insulinType;

	@DatabaseField(columnName = DEVICE_DELIVERED_JSON_NAME)
	public boolean deviceDelivered;

	// The type is a nullable Boolean so a record can tell "not flagged" apart from "flagged
	// false". primedStatus relies on a null acceptedPrime to fall back to suspectedPrime.
	@DatabaseField(columnName = SUSPECTED_PRIME)
	public Boolean suspectedPrime;

	@DatabaseField(columnName = ACCEPTED_PRIME)
	public Boolean acceptedPrime;

	// Holds updatedAt as the ISO 8601 GMT string received in JSON, and the millisecond updatedAt
	// is parsed from it.
	@DatabaseField(columnName = UPDATED_AT_TIMESTAMP)
	public String updatedAtTimestamp;

	// The column default is false, but instances built in code can still hold null, which
	// isIncomplete treats as false.
	@DatabaseField(columnName = INCOMPLETE_JSON_NAME, defaultValue = "false")
	public Boolean incomplete;

	@DatabaseField(columnName = EDITABLE_JSON_NAME, defaultValue = "false")
	public Boolean editable;

	// When non-null, this value replaces the base value in all three value getters at the end of
	// the class.
	@DatabaseField(columnName = OVERRIDE_VALUE_JSON_NAME)
	public Float overrideValue;

	@DatabaseField(columnName = OVERRIDE_REFERENCE_COMPATIBLE_PEN_ID_JSON_NAME)
	public String overrideReferenceCompatiblePenId;

	@DatabaseField(columnName = COMPATIBLE_PEN_INCREMENTS_JSON_NAME)
	public Integer compatiblePenIncrements;

	@DatabaseField(columnName = REFERENCE_COMPATIBLE_PEN_ID_JSON_NAME)
	public String referenceCompatiblePenId;

	@DatabaseField(columnName = OVERRIDDEN_AT_JSON_NAME)
	public String overriddenAt;

	public GKInsulin() {}

	public GKInsulin(String name, Double value, String units) {
		super(name, value, units);
	}

	public GKInsulin(String name, Double value, String units, MedicationConstants.InsulinType insulinType) {
		super(name, value, units);
		this.insulinType = insulinType;
	}

	public GKInsulin(GKInsulinGson gson, GKMeterForeignKeyUpdateCache deviceRegistry, GKMedicationReferenceForeignKeyUpdateCache medicationRefRegistry) {
		super(gson, deviceRegistry, medicationRefRegistry);

		// A null or empty type string gives a null insulinType without any lookup. Any other
		// string is mapped through getFromString.
		this.insulinType = gson.insulinType != null && !gson.insulinType.isEmpty() ? MedicationConstants.InsulinType.getFromString(gson.insulinType) : null;
		// These shared base fields are assigned again after the super constructor. The assignments
		// that follow copy the insulin-only fields one to one.
		this.name = gson.name;
		this.value = gson.value;
		this.units = gson.units;
		this.medicationGuid = gson.medicationGuid;
		this.insulinPenGuid = gson.insulinPenGuid;
		this.manuallyEnteredText = gson.manuallyEnteredText;
		this.deviceDelivered = gson.deviceDelivered;
		this.suspectedPrime = gson.suspectedPrime;
		this.acceptedPrime = gson.acceptedPrime;
		this.updatedAtTimestamp = gson.updatedAt;
		// updatedAt in milliseconds is parsed from that same string, so the text field and the
		// numeric field describe one instant.
		this.updatedAt = DateUtil.parseDateFromISO8601GmtString(updatedAtTimestamp).getTime();
		this.incomplete = gson.incomplete;
		this.editable = gson.editable;
		this.overrideValue = gson.overrideValue;
		this.overrideReferenceCompatiblePenId = gson.overrideReferenceCompatiblePenId;
		this.compatiblePenIncrements = gson.compatiblePenIncrements;
		this.referenceCompatiblePenId = gson.referenceCompatiblePenId;
		this.overriddenAt = gson.overriddenAt;
	}

	@Override
	protected String getDisplayNameForUnnamedMedication() {
		return "Insulin";
	}

	@Override
	public String getType() {
		return "Insulin";
	}

	@Override
	public boolean hasInsulin() {
		return true;
	}

	public enum PrimedStatus {
		PRIMED, INJECTED
	}

	public boolean isFromSmartPen() {
		// Only an entry that was not typed in and carries a pen guid with non-whitespace text
		// counts as a smart-pen reading. A guid made only of spaces is treated as absent.
		return !manuallyEnteredText && insulinPenGuid != null && !insulinPenGuid.trim().isEmpty();
	}

	public boolean isValueOverridden() {
		return overrideValue != null;
	}

	public boolean isCompatiblePenOverridden() {
		// An empty string counts as no override here, while getReferenceCompatiblePenIdValue falls
		// back only when the override is null.
		return overrideReferenceCompatiblePenId != null && !overrideReferenceCompatiblePenId.isEmpty();
	}

	public boolean hasIncrements() {
		// Zero or negative increments count as having none.
		return compatiblePenIncrements != null && compatiblePenIncrements > 0;
	}

	public boolean isIncomplete() {
		return incomplete != null && incomplete;
	}

	public boolean isSuspectedPrime() {
		return suspectedPrime != null && suspectedPrime;
	}

	public boolean isAcceptedPrime() {
		return acceptedPrime != null && acceptedPrime;
	}

	/**
	 * Returns the accepted prime value if not null, otherwise the suspected one,
	 * otherwise INJECTED
	 * @return PRIMED, or INJECTED
	 */
	public PrimedStatus primedStatus() {
		PrimedStatus primedStatus;
		// The accepted flag wins whenever it is set. For example, acceptedPrime false with
		// suspectedPrime true gives INJECTED. Only when acceptedPrime is null does suspectedPrime
		// decide, and a null there also gives INJECTED.
		if (acceptedPrime == null) {
			if (suspectedPrime != null && suspectedPrime) {
				primedStatus = PrimedStatus.PRIMED;
			} else {
				primedStatus = PrimedStatus.INJECTED;
			}
		} else {
			if (acceptedPrime) {
				primedStatus = PrimedStatus.PRIMED;
			} else {
				primedStatus = PrimedStatus.INJECTED;
			}
		}
		return primedStatus;
	}

	/**
	 * Returns the overrideReferenceCompatiblePenId if the value is not
	 * null, otherwise the referenceCompatiblePenId value.
	 *
	 * @return either the overrideReferenceCompatiblePenId value or the
	 *         referenceCompatiblePenId value.
	 */
	public String getReferenceCompatiblePenIdValue() {
		return overrideReferenceCompatiblePenId != null
			? overrideReferenceCompatiblePenId
			: referenceCompatiblePenId;
	}

	// This is the JSON shape of an insulin record: insulinType is a string here but an enum in the
	// model.
	public class GKInsulinGson extends GKMedicationGson implements Gsonable<GKInsulin> {

		public String insulinType;
		public boolean deviceDelivered;
		public Boolean suspectedPrime;
		public Boolean acceptedPrime;
		public Boolean incomplete;
		public Boolean editable;
		public Float overrideValue;
		public String overrideReferenceCompatiblePenId;
		public Integer compatiblePenIncrements;
		public String referenceCompatiblePenId;
		public String overriddenAt;
	}

	@Override
	public GKInsulinGson toGson(Context context) {
		return getGsonFields(context, new GKInsulinGson());
	}

	private GKInsulinGson getGsonFields(Context context, GKInsulinGson gkInsulinGson) {
		// Base fields are filled first, so the assignments below supply the final values for the
		// shared fields they repeat.
		super.getGsonFields(gkInsulinGson);
		// The enum is sent as its type constant in lower case, and a null type stays null.
		gkInsulinGson.insulinType = this.insulinType != null ? this.insulinType.getTypeConstant().toLowerCase() : null;
		gkInsulinGson.name = this.name;
		gkInsulinGson.value = this.value;
		gkInsulinGson.units = this.units;
		gkInsulinGson.medicationGuid = this.medicationGuid;
		gkInsulinGson.insulinPenGuid = this.insulinPenGuid;
		gkInsulinGson.manuallyEnteredText = this.manuallyEnteredText;
		gkInsulinGson.deviceDelivered = this.deviceDelivered;
		gkInsulinGson.suspectedPrime = this.suspectedPrime;
		gkInsulinGson.acceptedPrime = this.acceptedPrime;
		gkInsulinGson.incomplete = this.incomplete;
		gkInsulinGson.editable = this.editable;
		gkInsulinGson.overrideValue = this.overrideValue;
		gkInsulinGson.overrideReferenceCompatiblePenId = this.overrideReferenceCompatiblePenId;
		gkInsulinGson.compatiblePenIncrements = this.compatiblePenIncrements;
		gkInsulinGson.referenceCompatiblePenId = this.referenceCompatiblePenId;
		gkInsulinGson.overriddenAt = this.overriddenAt;

		// updatedAt is sent as an ISO 8601 GMT string.
		gkInsulinGson.updatedAt = DateUtil.formatDateAsISO8601GmtString(
				new Date(updatedAt));

		return gkInsulinGson;
	}

	@Override
	public JsonElement getJsonElement(Context context) {
		// Fills a fresh Gson object the same way toGson does, then converts it to a tree with a
		// new Gson instance typed explicitly as GKInsulinGson.
		GKInsulinGson insulinJsonObj = new GKInsulinGson();
		getGsonFields(context, insulinJsonObj);
		
		Gson gson = new Gson();
		return gson.toJsonTree(insulinJsonObj, GKInsulinGson.class);
	}

	@Override
	public float getMedicationValue() {
		// With a base value of 5.0 and an overrideValue of 4.5, this returns 4.5. With a null
		// overrideValue, the base result is returned unchanged.
		return overrideValue != null ? overrideValue : super.getMedicationValue();
	}

	@Override
	public double getMedicationValueAsDouble() {
		// The float override is widened to double, so the value returned is the float's exact
		// value rather than a rounded decimal.
		return overrideValue != null ? overrideValue : super.getMedicationValueAsDouble();
	}

	@Override
	public double getInsulinValueAsDouble() {
		return overrideValue != null ? overrideValue : super.getInsulinValueAsDouble();
	}
}
