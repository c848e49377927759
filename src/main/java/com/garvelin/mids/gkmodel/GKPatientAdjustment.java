/*
 * Models one patient adjustment event: a row in the patientAdjustments table keyed by its UTC
 * timestamp, an Android Parcelable, and a JSON record in two shapes. For upload, getJsonElement
 * fills a GKPatientAdjustmentGson through getGsonFields (enums become wire strings, dates ISO-8601
 * GMT strings, Attribute arrays index-keyed objects), then converts it with Gson. For download,
 * the constructor taking GKPatientAdjustmentGsonDownload reverses these steps and parses nested
 * JSON into Attribute, SuspensionReason, TreatmentPlanAttributes and TreatmentPlanChanges. The two
 * shapes differ: upload uses other attribute keys and omits the treatment-plan fields.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcelable;

import com.garvelin.mids.util.MidsDateUtility;
import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKPatientAdjustment.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKPatientAdjustment extends EasyParcelable {

    /**
     * Serves as the database column name and as the upload JSON key for patientAction, so renaming
     * it changes both.
     */
    public static final String PATIENT_ACTION = "patientAction";

    /**
     * These names double as column names for the ORMLite fields below and, where
     * GKPatientAdjustmentGson uses them, as upload JSON keys.
     */
    private static final String ALERT_TYPE = "alertType";
    public static final String ALERT_DETAILS = "alertDetails";
    private static final String PREVIOUS_DOSE = "previousDose";
    private static final String RECOMMENDED_DOSE = "recommendedDose";
    public static final String SELECTED_DOSE = "selectedDose";
    private static final String FBG_VALUES = "fastingBloodGlucoseValues";
    private static final String INSULIN_DOSES = "insulinDoses";
    private static final String AVERAGE_FBG = "averageFastingBloodGlucose";
    public static final String AVERAGE_IS_IN_RANGE = "averageIsInRange";
    private static final String DOSES_LOGGED = "dosesLogged";
    public static final String RESET_TITRATION_PERIOD = "resetTitrationPeriod";
    public static final String SUSPENSION_REASONS = "suspensionReasons";
    public static final String TREATMENT_PLAN_ATTRIBUTES = "treatmentPlanAttributes";
    public static final String TREATMENT_PLAN_CHANGES = "treatmentPlanChanges";

    /**
     * Column and upload key names for the two Attribute arrays; downloads read these arrays under
     * fastingBloodGlucoseValues and insulinDoses instead.
     */
    private static final String FBG_VALUES_ATTRIBUTES = "fastingBloodGlucoseValuesAttributes";
    private static final String INSULIN_DOSES_ATTRIBUTES = "insulinDosesAttributes";

    public static final String TABLE_NAME = "patientAdjustments";

    public static final String TIMESTAMP_UTC_JSON_NAME = "timestampUtc";

    /**
     * Android looks up a static CREATOR to rebuild instances from a Parcel; this one comes from
     * the EasyParcel library.
     */
    public static final Parcelable.Creator<GKPatientAdjustment> CREATOR = Parcelables.getCreator(GKPatientAdjustment.class);

    /**
     * Each action carries its JSON wire string, but ORMLite's ENUM_STRING column stores the
     * constant name. Renaming a constant therefore breaks rows already stored, while changing a
     * jsonValue breaks the JSON exchange.
     */
    public enum PatientAction {
        START("start"),
        STARTED("started"),
        SUSPEND("suspend"),
        SUSPEND_BY_PATIENT("suspend_by_patient"),
        SUSPEND_BY_PROGRAM("suspend_by_program"),
        SUSPENDED("suspended"),
        RESUME("resume"),
        RESUMED("resumed"),
        START_REVISION("start_revision"),
        STARTED_REVISION("started_revision"),
        ALERT("alert"),
        CONFIRM("confirm"),
        REJECT("reject"),
        INCONSISTENT("inconsistent"),
        PRESCRIBED("prescribed"),
        REVISED("revised"),
        STOP("stop"),
        STOPPED("stopped"),

        ACK_ENDING("ack_ending"),
        EXPIRED("expired"),
        ENDED_BY_PROVIDER("ended_by_provider"),
        EXPIRED_AND_PROVIDER_ACKED("expired_and_provider_acked");

        public final String jsonValue;

        PatientAction(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        /**
         * Scans the constants for an exact, case-sensitive match: "suspend_by_patient" gives
         * SUSPEND_BY_PATIENT, while null, "SUSPEND" or any other unknown string gives null.
         */
        public static PatientAction fromJsonValue(String jsonValue) {
            if (jsonValue == null) {
                return null;
            }

            for (PatientAction action : PatientAction.values()) {
                if (action.jsonValue.equals(jsonValue)) {
                    return action;
                }
            }

            return null;
        }
    }

    /**
     * Wire strings for alert types. Unlike PatientAction, the string is private and reached only
     * through the static helpers.
     */
    public enum AlertType {
        HYPO("hypo_alert"),
        HYPER("hyper_alert"),
        MAX_INSULIN("max_insulin_alert"),
        DIFFERENT_DOSE("different_dose"),
        SUSPENDED("suspended_alert");

        private final String jsonValue;

        AlertType(String s) {
            jsonValue = s;
        }

        /**
         * Requires a non-null argument, since it reads the field directly; getGsonFields checks
         * for null before calling it.
         */
        static String toJsonValue(AlertType alertType) {
            return alertType.jsonValue;
        }

        /**
         * Exact match over the constants: "hyper_alert" gives HYPER, and null or unknown strings
         * give null.
         */
        static AlertType fromJsonValue(String alertType) {
            if (alertType == null) {
                return null;
            }

            for (AlertType a : AlertType.values()) {
                if (a.jsonValue.equals(alertType)) {
                    return a;
                }
            }

            return null;
        }
    }

    /**
     * Wire strings for suspension types; in JSON they appear only as elements of the
     * suspensionReasons array.
     */
    public enum SuspensionType {
        UNSAFE_ALL("unsafe_100p"),
        UNSAFE_MORE_THAN_HALF("unsafe_50p"),
        MAX_DOSE_EXCEEDED("exceeded_max_dose"),
        DAY_ZERO_HYPO("day0_hypo"),
        HYPO_BEFORE_REVISION("hypo_before_revision"),
        HYPO_BETWEEN_REVISION_AND_ACCEPTANCE("hypo_between_revision_and_acceptance"),
        RECOMMENDED_ZERO_DOSE("recommended_0_dose");

        private final String jsonValue;

        SuspensionType(String s) {
            jsonValue = s;
        }

        /**
         * Requires a non-null argument. serializeSuspensionReasons passes each reason's type
         * directly, so every reason uploaded needs a type.
         */
        static String toJsonValue(SuspensionType suspensionType) {
            return suspensionType.jsonValue;
        }

        /**
         * Exact match over the constants: "day0_hypo" gives DAY_ZERO_HYPO, and null or unknown
         * strings give null.
         */
        static SuspensionType fromJsonValue(String suspensionType) {
            if (suspensionType == null) {
                return null;
            }

            for (SuspensionType s : SuspensionType.values()) {
                if (s.jsonValue.equals(suspensionType)) {
                    return s;
                }
            }

            return null;
        }
    }

    /**
     * Primary key stored as epoch milliseconds, so two adjustments with the same UTC millisecond
     * map to one row.
     */
    @DatabaseField(columnName = "timestampUtc", dataType = DataType.DATE_LONG, id = true, canBeNull =
            false)
    public Date timestampUtc;

    /**
     * Stored as epoch milliseconds like timestampUtc; getLocalDate does not use this field.
     */
    @DatabaseField(columnName = "timestamp", dataType = DataType.DATE_LONG, canBeNull =
            false)
    public Date timestamp;

    /**
     * Required column; getGsonFields also dereferences it without a null check.
     */
    @DatabaseField(columnName = PATIENT_ACTION, dataType = DataType.ENUM_STRING, canBeNull = false)
    public PatientAction patientAction;

    /**
     * Optional; stored as the constant name and uploaded as the jsonValue string.
     */
    @DatabaseField(columnName = ALERT_TYPE, dataType = DataType.ENUM_STRING)
    public AlertType alertType;

    @DatabaseField(columnName = ALERT_DETAILS)
    public String alertDetails;

    @DatabaseField(columnName = PREVIOUS_DOSE)
    public Integer previousDose;

    @DatabaseField(columnName = RECOMMENDED_DOSE)
    public Integer recommendedDose;

    @DatabaseField(columnName = SELECTED_DOSE)
    public Integer selectedDose;

    @DatabaseField(columnName = "insulinType", dataType = DataType.ENUM_STRING)
    public GKTreatmentPlan.InsulinType insulinType;

    @DatabaseField(columnName = "titrationPeriod")
    public Integer titrationPeriod;

    /**
     * Uploaded and downloaded under averageFastingBloodGlucose.
     */
    @DatabaseField(columnName = AVERAGE_FBG)
    public Float averageFbg;

    /**
     * Stored as one Java-serialized blob, which is why Attribute implements Serializable. Changing
     * Attribute's fields changes its default serialVersionUID and can stop old blobs from
     * deserializing.
     */
    @DatabaseField(columnName = FBG_VALUES_ATTRIBUTES, dataType = DataType.SERIALIZABLE)
    public Attribute[] fbgValues;

    @DatabaseField(columnName = INSULIN_DOSES_ATTRIBUTES, dataType = DataType.SERIALIZABLE)
    public Attribute[] insulinDoses;

    @DatabaseField(columnName = DOSES_LOGGED)
    public Integer dosesLogged;

    @DatabaseField(columnName = AVERAGE_IS_IN_RANGE)
    public Boolean averageIsInRange;

    @DatabaseField(columnName = RESET_TITRATION_PERIOD)
    public Boolean resetTitrationPeriod;

    @DatabaseField(columnName = "insulinStrength")
    public GKTreatmentPlan.InsulinStrength insulinStrength;

    /**
     * Also a serialized blob. Enum constants serialize by name, so renaming a SuspensionType
     * constant affects stored blobs.
     */
    @DatabaseField(columnName = SUSPENSION_REASONS, dataType = DataType.SERIALIZABLE)
    public SuspensionReason[] suspensionReasons;

    /**
     * These two serialized blobs are filled only by the download constructor; getGsonFields does
     * not upload them.
     */
    @DatabaseField(columnName = TREATMENT_PLAN_ATTRIBUTES, dataType = DataType.SERIALIZABLE)
    public TreatmentPlanAttributes treatmentPlanAttributes;

    @DatabaseField(columnName = TREATMENT_PLAN_CHANGES, dataType = DataType.SERIALIZABLE)
    public TreatmentPlanChanges treatmentPlanChanges;

    /**
     * Derived from timestampUtc, not from timestamp, by delegating to MidsDateUtility.
     */
    public Date getLocalDate() {
        return MidsDateUtility.INSTANCE.convertUtcDateToLocal(timestampUtc);
    }

    /**
     * Copies every uploaded field into dest and returns the same object. Nullable enums become
     * null or their wire strings, both dates become ISO-8601 GMT strings, the Attribute arrays
     * become index-keyed objects and suspension reasons become a string array.
     * treatmentPlanAttributes and treatmentPlanChanges are not copied.
     */
    private GKPatientAdjustmentGson getGsonFields(GKPatientAdjustmentGson dest) {
        // Precondition: patientAction is non-null, since it is the one enum here read without a
        // guard.
        dest.patientAction = patientAction.jsonValue;
        dest.timestamp = DateUtil.formatDateAsISO8601GmtString(timestamp);
        dest.timestampUtc = DateUtil.formatDateAsISO8601GmtString(timestampUtc);
        dest.alertType = alertType == null ? null : GKPatientAdjustment.AlertType.toJsonValue
                (alertType);
        dest.alertDetails = alertDetails;
        dest.previousDose = previousDose;
        dest.recommendedDose = recommendedDose;
        dest.selectedDose = selectedDose;
        // Upload uses toCapitalizedString while download parses with fromJsonValue, so the two
        // directions go through different conversions of InsulinType.
        dest.insulinType = insulinType == null ? null : insulinType.toCapitalizedString();
        dest.titrationPeriod = titrationPeriod;
        dest.averageFbg = averageFbg;
        // A null array stays null, and Gson's default settings then leave the key out of the JSON.
        dest.fbgValues = serializeAttributes(fbgValues);
        dest.insulinDoses = serializeAttributes(insulinDoses);
        dest.dosesLogged = dosesLogged;
        dest.averageIsInRange = averageIsInRange;
        dest.resetTitrationPeriod = resetTitrationPeriod;
        dest.insulinStrength = insulinStrength != null ? insulinStrength.jsonValue : null;
        // Null and empty arrays both become null here, so the key is omitted in either case.
        dest.suspensionReasons = serializeSuspensionReasons(suspensionReasons);
        return dest;
    }

    /**
     * Builds a JSON object keyed by each element's index as a string: two attributes give
     * {"0":{value,timestamp,syncTimestamp},"1":{...}}. A null array gives null, but an empty one
     * gives {}, unlike serializeSuspensionReasons. Every element must be non-null, since its
     * fields are read without a check.
     */
    public JsonObject serializeAttributes(Attribute[] attrs) {
        if (attrs == null) {
            return null;
        }

        JsonObject o = new JsonObject();
        for (int i = 0; i < attrs.length; i++) {
            Attribute a = attrs[i];
            JsonObject ao = new JsonObject();
            ao.addProperty("value", a.value);
            // The timestamp goes out as an ISO-8601 GMT string, the same form parseAttributes
            // reads back.
            ao.addProperty("timestamp", DateUtil.formatDateAsISO8601GmtString(a.timestamp));
            ao.addProperty("syncTimestamp", a.syncTimestamp);

            o.add("" + i, ao);
        }

        return o;
    }

    /**
     * Maps each reason to its wire string: one MAX_DOSE_EXCEEDED reason gives
     * ["exceeded_max_dose"]. Null or empty input gives null, and each reason and its type must be
     * non-null.
     */
    public JsonArray serializeSuspensionReasons(SuspensionReason[] reasons) {
        if (reasons == null || reasons.length == 0) {
            return null;
        }

        JsonArray o = new JsonArray();
        for (int i = 0; i < reasons.length; i++) {
            o.add(SuspensionType.toJsonValue(reasons[i].suspensionType));
        }

        return o;
    }

    /**
     * Reads the downloaded array form, not the index-keyed object that serializeAttributes writes.
     * Every element must be an object with value, timestamp and syncTimestamp keys present; a
     * missing key makes get return null and the next call throw. A null or empty array gives null
     * rather than an empty array.
     */
    private Attribute[] parseAttributes(JsonArray jattrs) {
        if (jattrs == null || jattrs.size() == 0) {
            return null;
        }

        List<Attribute> attrs = new ArrayList<>();
        for (JsonElement element : jattrs) {
            JsonObject jsonAttr = element.getAsJsonObject();
            Attribute a = new Attribute();

            // A JSON null value throws here, since only syncTimestamp is checked for null.
            a.value = jsonAttr.get("value").getAsDouble();
            a.timestamp = DateUtil.parseDateFromISO8601GmtString(jsonAttr.get("timestamp").getAsString());
            // A JSON null syncTimestamp becomes the empty string, not null.
            a.syncTimestamp = jsonAttr.get("syncTimestamp").isJsonNull() ? "" : jsonAttr.get("syncTimestamp").getAsString();

            attrs.add(a);
        }

        return attrs.toArray(new Attribute[attrs.size()]);
    }

    /**
     * Builds one SuspensionReason per string, in order, and an unknown string leaves that reason's
     * type null. Null or empty input gives null, and every element must be a JSON string.
     */
    private SuspensionReason[] parseSuspensionReasons(JsonArray jattrs) {
        if (jattrs == null || jattrs.size() == 0) {
            return null;
        }

        SuspensionReason[] reasons = new SuspensionReason[jattrs.size()];

        for (int i = 0; i < jattrs.size(); i++) {
            reasons[i] = new SuspensionReason();
            reasons[i].suspensionType = SuspensionType.fromJsonValue(jattrs.get(i).getAsString());
        }

        return reasons;
    }

    /**
     * Expects a JSON object when not null (getAsJsonObject throws otherwise) and fills only the
     * keys it knows, ignoring the rest. For example, {"currentDose":20,"insulinType":null} gives
     * currentDose 20 and insulinType null, and an empty object gives an instance with both fields
     * null.
     */
    private TreatmentPlanAttributes parseTreatmentPlanAttributes(JsonElement elem) {
        if (elem == null || elem.isJsonNull()) {
            return null;
        }

        Set<Map.Entry<String, JsonElement>> objectElements = elem.getAsJsonObject().entrySet();

        TreatmentPlanAttributes attributes = new TreatmentPlanAttributes();

        for (Map.Entry<String, JsonElement> e : objectElements) {
            switch (e.getKey()) {
                case "currentDose":
                    attributes.currentDose = e.getValue().isJsonNull() ? null : e.getValue().getAsInt();
                    break;
                case "insulinType":
                    attributes.insulinType = e.getValue().isJsonNull() ? null : GKTreatmentPlan.InsulinType.fromJsonValue(e.getValue().getAsString());
                    break;
            }
        }

        return attributes;
    }

    /**
     * Builds a TreatmentPlanChanges holding only the keys present: {"currentDose":[10,12]} gives
     * currentDose 10 to 12 and leaves the other five fields null. Unknown keys are ignored, and a
     * null or JSON-null element gives null.
     */
    private TreatmentPlanChanges parseTreatmentPlanChanges(JsonElement elem) {
        if (elem == null || elem.isJsonNull()) {
            return null;
        }

        Set<Map.Entry<String, JsonElement>> objectElements = elem.getAsJsonObject().entrySet();

        TreatmentPlanChanges changes = new TreatmentPlanChanges();

        for (Map.Entry<String, JsonElement> e : objectElements) {
            // each change is an [old, new] pair
            JsonArray jarray = e.getValue().getAsJsonArray();

            switch (e.getKey()) {
                case "targetRangeMin":
                    changes.setTargetRangeMin(jarray);
                    break;
                case "targetRangeMax":
                    changes.setTargetRangeMax(jarray);
                    break;
                case "insulinType":
                    changes.setInsulinType(jarray);
                    break;
                case "currentDose":
                    changes.setCurrentDose(jarray);
                    break;
                case "titrationPeriod":
                    changes.setTitrationPeriod(jarray);
                    break;
                case "clinicianName":
                    changes.setClinicianName(jarray);
                    break;
            }
        }

        return changes;
    }

    /**
     * ORMLite needs a no-argument constructor to build instances when reading rows.
     */
    public GKPatientAdjustment() {
    }

    /**
     * Builds the upload JSON tree; with a default Gson, fields left null are omitted rather than
     * written as null.
     */
    public JsonElement getJsonElement() {
        GKPatientAdjustmentGson dest = new GKPatientAdjustmentGson();
        getGsonFields(dest);
        Gson gson = new Gson();
        return gson.toJsonTree(dest, GKPatientAdjustmentGson.class);
    }

    /**
     * Builds an adjustment from a downloaded record. Strings for this class's enums go through
     * fromJsonValue, so unknown values become null. Insulin type and strength go through
     * GKTreatmentPlan's parsers, dates are parsed from ISO-8601 GMT strings, and nested JSON is
     * handed to the parse helpers.
     */
    public GKPatientAdjustment(GKPatientAdjustmentGsonDownload orig) {
        // An unknown action leaves patientAction null, though the column is non-null and
        // getGsonFields requires it.
        patientAction = PatientAction.fromJsonValue(orig.patientAction);
        timestamp = DateUtil.parseDateFromISO8601GmtString(orig.timestamp);
        timestampUtc = DateUtil.parseDateFromISO8601GmtString(orig.timestampUtc);
        alertType = GKPatientAdjustment.AlertType.fromJsonValue(orig.alertType);
        alertDetails = orig.alertDetails;
        previousDose = orig.previousDose;
        recommendedDose = orig.recommendedDose;
        selectedDose = orig.selectedDose;
        insulinType = GKTreatmentPlan.InsulinType.fromJsonValue(orig.insulinType);
        titrationPeriod = orig.titrationPeriod;
        averageFbg = orig.averageFbg;
        fbgValues = parseAttributes(orig.fbgValues);
        insulinDoses = parseAttributes(orig.insulinDoses);
        dosesLogged = orig.dosesLogged;
        averageIsInRange = orig.averageIsInRange;
        resetTitrationPeriod = orig.resetTitrationPeriod;
        insulinStrength = GKTreatmentPlan.InsulinStrength.fromJsonValue(orig.insulinStrength);
        suspensionReasons = parseSuspensionReasons(orig.suspensionReasons);
        treatmentPlanChanges = parseTreatmentPlanChanges(orig.treatmentPlanChanges);
        treatmentPlanAttributes = parseTreatmentPlanAttributes(orig.treatmentPlanAttributes);
    }

    /**
     * A nullable old and new integer pair. It is Serializable because it sits inside the
     * treatmentPlanChanges blob column, and EasyParcelable so it can be parceled as a nested
     * value.
     */
    @EasyCopy
    @EasyParcel
    public static class IntPlanChange extends EasyParcelable implements Serializable {
        public Integer oldValue;
        public Integer newValue;

        public static final Parcelable.Creator<IntPlanChange> CREATOR = Parcelables.getCreator
                (IntPlanChange.class);
    }

    @EasyCopy
    @EasyParcel
    public static class StringPlanChange extends EasyParcelable implements Serializable {
        public static final Parcelable.Creator<StringPlanChange> CREATOR = Parcelables.getCreator(StringPlanChange.class);

        public String oldValue;
        public String newValue;
    }

    @EasyCopy
    @EasyParcel
    public static class InsulinTypePlanChange extends EasyParcelable implements Serializable {
        public static final Parcelable.Creator<InsulinTypePlanChange> CREATOR = Parcelables.getCreator(InsulinTypePlanChange.class);

        public GKTreatmentPlan.InsulinType oldValue;
        public GKTreatmentPlan.InsulinType newValue;
    }

    /**
     * One timed reading in fbgValues or insulinDoses; syncTimestamp is kept as a string, not a
     * Date, and is never parsed here.
     */
    @EasyCopy
    @EasyParcel
    public static class Attribute extends EasyParcelable implements Serializable {
        public static final Parcelable.Creator<Attribute> CREATOR = Parcelables.getCreator(Attribute.class);
        public Double value;
        public Date timestamp;
        public String syncTimestamp;
    }

    /**
     * Wraps a single SuspensionType so the reasons can be stored and parceled as an array of
     * objects.
     */
    @EasyCopy
    @EasyParcel
    public static class SuspensionReason extends EasyParcelable implements Serializable {
        public static final Parcelable.Creator<SuspensionReason> CREATOR = Parcelables.getCreator(SuspensionReason.class);
        public SuspensionType suspensionType;
    }

    /**
     * Current dose and insulin type as downloaded; each stays null if its key is missing.
     */
    @EasyCopy
    @EasyParcel
    public static class TreatmentPlanAttributes extends EasyParcelable implements Serializable {
        public static final Parcelable.Creator<TreatmentPlanAttributes> CREATOR = Parcelables.getCreator(TreatmentPlanAttributes.class);
        public Integer currentDose;
        public GKTreatmentPlan.InsulinType insulinType;
    }

    /**
     * Each field stays null unless the downloaded JSON had its key; each setter reads one [old,
     * new] array.
     */
    @EasyCopy
    @EasyParcel
    public static class TreatmentPlanChanges extends EasyParcelable implements Serializable {
        public static final Parcelable.Creator<TreatmentPlanChanges> CREATOR = Parcelables.getCreator(TreatmentPlanChanges.class);

        public IntPlanChange titrationPeriod;
        public InsulinTypePlanChange insulinType;
        public IntPlanChange currentDose;
        public StringPlanChange clinicianName;
        public IntPlanChange targetRangeMin;
        public IntPlanChange targetRangeMax;

        /**
         * JSON null gives null, otherwise getAsInt is used; an index past the array's end throws.
         */
        private Integer getIntegerValue(JsonArray array, int index) {
            return array.get(index).isJsonNull() ? null : Integer.valueOf(array.get(index).getAsInt());
        }

        /**
         * JSON null gives null; otherwise the string goes through InsulinType.fromJsonValue.
         */
        private GKTreatmentPlan.InsulinType getInsulinValue(JsonArray array, int index) {
            return array.get(index).isJsonNull() ? null : GKTreatmentPlan.InsulinType.fromJsonValue(array.get(index).getAsString());
        }

        private String getStringValue(JsonArray array, int index) {
            return array.get(index).isJsonNull() ? null : array.get(index).getAsString();
        }

        /**
         * Replaces the field with a fresh change built from element 0 (old) and element 1 (new).
         * The array needs at least two elements, and any beyond the second are ignored; for
         * example, [null, 90] gives old null and new 90.
         */
        public void setTargetRangeMin(JsonArray array) {
            this.targetRangeMin = new IntPlanChange();
            this.targetRangeMin.oldValue = getIntegerValue(array, 0);
            this.targetRangeMin.newValue = getIntegerValue(array, 1);
        }

        public void setTargetRangeMax(JsonArray array) {
            this.targetRangeMax = new IntPlanChange();
            this.targetRangeMax.oldValue = getIntegerValue(array, 0);
            this.targetRangeMax.newValue = getIntegerValue(array, 1);
        }

        public void setInsulinType(JsonArray array) {
            this.insulinType = new InsulinTypePlanChange();
            this.insulinType.oldValue = getInsulinValue(array, 0);
            this.insulinType.newValue = getInsulinValue(array, 1);
        }

        public void setCurrentDose(JsonArray array) {
            this.currentDose = new IntPlanChange();
            this.currentDose.oldValue = getIntegerValue(array, 0);
            this.currentDose.newValue = getIntegerValue(array, 1);
        }

        public void setTitrationPeriod(JsonArray array) {
            this.titrationPeriod = new IntPlanChange();
            this.titrationPeriod.oldValue = getIntegerValue(array, 0);
            this.titrationPeriod.newValue = getIntegerValue(array, 1);
        }

        public void setClinicianName(JsonArray array) {
            this.clinicianName = new StringPlanChange();
            this.clinicianName.oldValue = getStringValue(array, 0);
            this.clinicianName.newValue = getStringValue(array, 1);
        }
    }

    /**
     * Incoming JSON shape, matched by the SerializedName keys. Nested parts stay raw JsonArray or
     * JsonElement so the parse helpers can read them. Its attribute keys differ from the upload
     * keys in GKPatientAdjustmentGson.
     */
    public class GKPatientAdjustmentGsonDownload {

        @SerializedName("patientAction")
        public String patientAction;

        @SerializedName("timestamp")
        public String timestamp;

        @SerializedName("timestampUtc")
        public String timestampUtc;

        @SerializedName("alertType")
        public String alertType;

        @SerializedName("alertDetails")
        public String alertDetails;

        @SerializedName("previousDose")
        public Integer previousDose;

        @SerializedName("recommendedDose")
        public Integer recommendedDose;

        @SerializedName("selectedDose")
        public Integer selectedDose;

        @SerializedName("insulinType")
        public String insulinType;

        @SerializedName("titrationPeriod")
        public Integer titrationPeriod;

        @SerializedName("averageFastingBloodGlucose")
        public Float averageFbg;

        /**
         * An array of attribute objects here, whereas upload writes an index-keyed object.
         */
        @SerializedName("fastingBloodGlucoseValues")
        public JsonArray fbgValues;

        @SerializedName("insulinDoses")
        public JsonArray insulinDoses;

        @SerializedName("dosesLogged")
        public Integer dosesLogged;

        @SerializedName("averageIsInRange")
        public Boolean averageIsInRange;

        @SerializedName("resetTitrationPeriod")
        public Boolean resetTitrationPeriod;

        @SerializedName("insulinStrength")
        public String insulinStrength;

        /**
         * Array of SuspensionType wire strings.
         */
        @SerializedName("suspensionReasons")
        public JsonArray suspensionReasons;

        /**
         * Object whose values are [old, new] arrays; see parseTreatmentPlanChanges.
         */
        @SerializedName("treatmentPlanChanges")
        public JsonElement treatmentPlanChanges;

        @SerializedName("treatmentPlanAttributes")
        public JsonElement treatmentPlanAttributes;
    }

    /**
     * Outgoing JSON shape filled by getGsonFields. Several keys come from the same constants as
     * the column names, so renaming one changes both the column and the JSON key. It has no
     * treatment-plan fields.
     */
    public class GKPatientAdjustmentGson {
        @SerializedName(GKPatientAdjustment.PATIENT_ACTION)
        public String patientAction;

        @SerializedName("timestamp")
        public String timestamp;

        @SerializedName("timestampUtc")
        public String timestampUtc;

        @SerializedName(GKPatientAdjustment.ALERT_TYPE)
        public String alertType;

        @SerializedName(GKPatientAdjustment.ALERT_DETAILS)
        public String alertDetails;

        @SerializedName(GKPatientAdjustment.PREVIOUS_DOSE)
        public Integer previousDose;

        @SerializedName(GKPatientAdjustment.RECOMMENDED_DOSE)
        public Integer recommendedDose;

        @SerializedName(GKPatientAdjustment.SELECTED_DOSE)
        public Integer selectedDose;

        @SerializedName("insulinType")
        public String insulinType;

        @SerializedName("titrationPeriod")
        public Integer titrationPeriod;

        @SerializedName(GKPatientAdjustment.AVERAGE_FBG)
        public Float averageFbg;

        /**
         * An index-keyed object from serializeAttributes, uploaded under the Attributes-suffixed
         * key.
         */
        @SerializedName(GKPatientAdjustment.FBG_VALUES_ATTRIBUTES)
        public JsonObject fbgValues;

        @SerializedName(GKPatientAdjustment.INSULIN_DOSES_ATTRIBUTES)
        public JsonObject insulinDoses;

        @SerializedName(GKPatientAdjustment.DOSES_LOGGED)
        public Integer dosesLogged;

        @SerializedName(GKPatientAdjustment.AVERAGE_IS_IN_RANGE)
        public Boolean averageIsInRange;

        @SerializedName(GKPatientAdjustment.RESET_TITRATION_PERIOD)
        public Boolean resetTitrationPeriod;

        @SerializedName("insulinStrength")
        public String insulinStrength;

        /**
         * Omitted when there are no reasons, since serializeSuspensionReasons returns null for an
         * empty array.
         */
        @SerializedName(GKPatientAdjustment.SUSPENSION_REASONS)
        public JsonArray suspensionReasons;
    }
}
