/*
 * Models an insulin treatment plan that is stored as an ORMLite row in the treatmentPlans table,
 * parcelled through EasyParcel, and exchanged as JSON through the nested GKTreatmentPlanGson
 * class. Each enum carries the JSON string for its values and maps text back with fromJsonValue,
 * which yields null for unknown text. getGsonFields and the constructor that takes a
 * GKTreatmentPlanGson are the two directions of the JSON mapping and must be kept in step field by
 * field. The glucose rules in glucoseAdjustments drive computeAdjustment, while safetyInstructions
 * drives the hypo and hyper checks and the alert texts, so those methods need those fields set.
 */
package com.garvelin.mids.gkmodel;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;

import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.data.util.ExtensionsKt;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.mids.R;
import com.garvelin.util.CollectionUtility;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.EasyParcelable;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * ORMLite maps each instance to one row of treatmentPlans, and the EasyCopy and EasyParcel
 * annotations pair this model with copier and parceler classes, such as the ones for
 * GlucoseAdjustment.
 */
@DatabaseTable(tableName = GKTreatmentPlan.TABLE_NAME)
@EasyCopy(bottom = true)
@EasyParcel(bottom = true)
public class GKTreatmentPlan extends GKObject {

    public static final String TABLE_NAME = "treatmentPlans";
    /**
     * Two methods share this value. getMaxPeriodLength adds it to titrationPeriod, and
     * computeAdjustment clamps to MAX_EXTENSION + 1 = 8 in either direction, so changing it
     * changes both.
     */
    private static final int MAX_EXTENSION = 7;

    /**
     * A static creator obtained from Parcelables for this class; Android looks for a public static
     * field named CREATOR when it rebuilds a Parcelable from a Parcel.
     */
    public static final Parcelable.Creator<GKTreatmentPlan> CREATOR = Parcelables.getCreator(GKTreatmentPlan.class);

    public enum InsulinType {
        LANTUS("lantus"),
        TOUJEO("toujeo"),
        LEVEMIR("levemir"),
        TRESIBA("tresiba"),
        BASAGLAR("basaglar");

        public final String jsonValue;

        InsulinType(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        /**
         * Unlike the other lookups in this class, this one lowercases its input first, so an
         * upper- or mixed-case JSON value still matches its lowercase jsonValue. Null or unmatched
         * text returns null.
         */
        static InsulinType fromJsonValue(String jsonValue) {
            if (jsonValue == null) {
                return null;
            }
            for (InsulinType val : InsulinType.values()) {
                if (val.jsonValue.equals(jsonValue.toLowerCase())) {
                    return val;
                }
            }
            return null;
        }

        /**
         * Works from the constant name, not jsonValue: it lowercases the whole name and then
         * uppercases only the first character, so a constant named ABC_DEF would give Abc_def with
         * the underscore kept.
         */
        public String toCapitalizedString() {
            String name = this.toString();
            String result = name.toLowerCase();
            return "" + Character.toUpperCase(result.charAt(0)) + result.substring(1);
        }
    }

    /**
     * ENUM_STRING stores the constant name, not jsonValue, so renaming a constant changes what
     * existing rows must hold to be read back.
     */
    @DatabaseField(columnName = "insulinType", dataType = DataType.ENUM_STRING)
    public InsulinType insulinType;

    public enum StartingDoseType {
        NEW_TO_INSULIN("new_to_insulin"),
        NEW_TO_INSULIN_WEIGHT_BASED("new_to_insulin_weight_based"),
        SWITCH_NPH_ONCE_DAILY("switch_nph_once_daily"),
        SWITCH_NPH_TWICE_DAILY("switch_nph_twice_daily");

        private final String jsonValue;

        StartingDoseType(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        static String toJsonValue(StartingDoseType startingDoseType) {
            return startingDoseType.jsonValue;
        }

        /**
         * Matches jsonValue exactly and case-sensitively. Null input, or text that matches no
         * constant, returns null rather than throwing.
         */
        static StartingDoseType fromJsonValue(String jsonValue) {
            if (jsonValue == null) {
                return null;
            }
            for (StartingDoseType val : StartingDoseType.values()) {
                if (val.jsonValue.equals(jsonValue)) {
                    return val;
                }
            }
            return null;
        }
    }

    @DatabaseField(columnName = "startingDoseType", dataType = DataType.ENUM_STRING)
    public StartingDoseType startingDoseType;

    /**
     * The only column declared non-null. JSON carries it as an ISO 8601 GMT string, written in
     * getGsonFields and parsed back in the Gson constructor.
     */
    @DatabaseField(canBeNull = false, columnName = "timestampUtc", dataType = DataType.DATE_LONG)
    public Date timestampUtc; // Date stored as epoch long value

    @DatabaseField(columnName = "startingDose")
    public int startingDose;

    /**
     * Boxed so it can be absent, unlike startingDose, which is a primitive and stays 0 when the
     * JSON omits it.
     */
    @DatabaseField(columnName = "currentDose")
    public Integer currentDose;

    @DatabaseField(columnName = "instructions")
    public String instructions;

    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField(columnName = "titrationPeriod")
    public int titrationPeriod;

    @DatabaseField(columnName = "requiredReadings")
    public int requiredReadings;

    @DatabaseField(columnName = "clinicianName")
    public String clinicianName;

    @DatabaseField(columnName = "clinicianPhone")
    public String clinicianPhone;

    /**
     * Holds only the site name string. In JSON it travels as an object with a siteName property,
     * which the Gson constructor unwraps and getGsonFields wraps again.
     */
    @DatabaseField(columnName = "providerGroupSite")
    public String providerGroupSite;

    /**
     * Tells the alert checks which kind of reading a safety rule covers; checkAlert compares it
     * against the isFastingAlert flag.
     */
    public enum ReadingType {
        NORMAL("normal"),
        FASTING("fasting");

        private final String jsonValue;

        ReadingType(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        static String toJsonValue(ReadingType readingType) {
            return readingType.jsonValue;
        }

        static ReadingType fromJsonValue(String jsonValue) {
            if (jsonValue == null) {
                return null;
            }
            for (ReadingType val : ReadingType.values()) {
                if (val.jsonValue.equals(jsonValue)) {
                    return val;
                }
            }
            return null;
        }
    }

    /**
     * Stored whole in one SERIALIZABLE column, so its field layout is part of the bytes in
     * existing rows. The nested Gson class is its JSON form, in which the reading types are plain
     * strings converted with ReadingType's lookups.
     */
    public static class SafetyInstructions implements Serializable {
        public static class Gson {
            @SerializedName(HYPO_READING_TYPE)
            public String hypoReadingType;

            @SerializedName(HYPO_NUMBER_OF_READINGS)
            public int hypoNumberOfReadings;

            @SerializedName(HYPO_THRESHOLD)
            public int hypoThreshold;

            @SerializedName(HYPER_READING_TYPE)
            public String hyperReadingType;

            @SerializedName(HYPER_THRESHOLD)
            public int hyperThreshold;

            @SerializedName(HYPER_NUMBER_OF_READINGS)
            public int hyperNumberOfReadings;

            @SerializedName(MAXIMUM_SINGLE_DOSE)
            public int maximumSingleDose;
        }

        private static final String HYPO_READING_TYPE = "hypoReadingType";
        private static final String HYPO_NUMBER_OF_READINGS = "hypoNumberOfReadings";
        private static final String HYPO_THRESHOLD = "hypoThreshold";
        private static final String HYPER_READING_TYPE = "hyperReadingType";
        private static final String HYPER_THRESHOLD = "hyperThreshold";
        private static final String HYPER_NUMBER_OF_READINGS = "hyperNumberOfReadings";
        private static final String MAXIMUM_SINGLE_DOSE = "maximumSingleDose";

        private static final String HYPO_NUMBER_OF_DAYS = "hypoNumberOfDays";
        private static final String HYPER_NUMBER_OF_DAYS = "hyperNumberOfDays";

        /**
         * hypoReadingType and hyperReadingType decide which kind of alert each check answers:
         * checkAlert returns null unless the caller's fasting flag matches the stored type.
         */
        public ReadingType hypoReadingType;
        public int hypoNumberOfReadings;
        public int hypoThreshold;
        public ReadingType hyperReadingType;
        public int hyperThreshold;
        public int hyperNumberOfReadings;
        public int maximumSingleDose;
    }

    public enum GlucoseComparison {
        BELOW("below"), BETWEEN("between"), ABOVE("above");

        private final String jsonValue;

        GlucoseComparison(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        static String toJsonValue(GlucoseComparison compare) {
            return compare.jsonValue;
        }

        static GlucoseComparison fromJsonValue(String jsonValue) {
            if (jsonValue == null) {
                return null;
            }
            for (GlucoseComparison val : GlucoseComparison.values()) {
                if (val.jsonValue.equals(jsonValue)) {
                    return val;
                }
            }
            return null;
        }
    }

    public enum InsulinCorrection {
        INCREASE("increase"), DECREASE("decrease"), KEEP_SAME("keep_same");

        private final String jsonValue;

        InsulinCorrection(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        static String toJsonValue(InsulinCorrection correction) {
            return correction.jsonValue;
        }

        static InsulinCorrection fromJsonValue(String jsonValue) {
            if (jsonValue == null) {
                return null;
            }
            for (InsulinCorrection correction : InsulinCorrection.values()) {
                if (correction.jsonValue.equals(jsonValue)) {
                    return correction;
                }
            }
            return null;
        }
    }

    /**
     * One conditional dose rule: when bg satisfies glucoseComparison against the minimum and/or
     * maximum, insulinCorrection sets the sign of insulinCorrectionUnits. The whole array is
     * stored in one Java-serialized column, and the copier and parceler classes for this type
     * handle it field by field.
     */
    @EasyCopy
    @EasyParcel
    public static class GlucoseAdjustment extends EasyParcelable implements Serializable {
        /**
         * glucoseMinimum and insulinCorrectionUnits are primitives here, so a JSON value that is
         * missing comes back as 0, while glucoseMaximum stays null when absent.
         */
        public static class Gson {
            @SerializedName(GLUCOSE_COMPARISON)
            public String glucoseComparison;

            @SerializedName(INSULIN_CORRECTION)
            public String insulinCorrection;

            @SerializedName(GLUCOSE_MINIMUM)
            public int glucoseMinimum;

            @SerializedName(GLUCOSE_MAXIMUM)
            public Integer glucoseMaximum;

            @SerializedName(INSULIN_CORRECTION_UNITS)
            public int insulinCorrectionUnits;
        }

        private static final String GLUCOSE_COMPARISON = "glucoseComparison";
        private static final String INSULIN_CORRECTION = "insulinCorrection";
        private static final String GLUCOSE_MINIMUM = "glucoseMinimum";
        private static final String GLUCOSE_MAXIMUM = "glucoseMaximum";
        private static final String INSULIN_CORRECTION_UNITS = "insulinCorrectionUnits";
        public static final Parcelable.Creator<GlucoseAdjustment> CREATOR = Parcelables.getCreator(GlucoseAdjustment.class);

        public GlucoseComparison glucoseComparison;
        public InsulinCorrection insulinCorrection;
        public Integer glucoseMinimum;
        public Integer glucoseMaximum;
        public Integer insulinCorrectionUnits;

        /**
         * Returns a signed unit change for one bg. BELOW matches strictly under glucoseMaximum,
         * BETWEEN matches inclusively from glucoseMinimum to glucoseMaximum, and ABOVE matches
         * strictly over glucoseMinimum, so only the bound the chosen comparison reads needs a
         * value. For example, BETWEEN 100..140 with INCREASE 2 returns 2 at bg 140 and 0 at bg
         * 141, and DECREASE 2 would return -2 inside the range.
         */
        int getAdjustment(int bg) {
            boolean applyCorrection = false;
            switch (glucoseComparison) {
                case BELOW:
                    applyCorrection = bg < glucoseMaximum;
                    break;
                case BETWEEN:
                    applyCorrection = (bg >= glucoseMinimum && bg <= glucoseMaximum);
                    break;
                case ABOVE:
                    applyCorrection = bg > glucoseMinimum;
                    break;
            }
            // A bg that does not match, and a KEEP_SAME correction, both add 0 to
            // computeAdjustment's sum.
            if (applyCorrection) {
                switch (insulinCorrection) {
                    case INCREASE:
                        return insulinCorrectionUnits;
                    case DECREASE:
                        return -insulinCorrectionUnits;
                    case KEEP_SAME:
                        return 0;
                }
            }
            return 0;
        }
    }

    /**
     * DataType.SERIALIZABLE stores this object, and likewise the array below, as one
     * Java-serialized value in a single column rather than as separate columns or rows.
     */
    @DatabaseField(columnName = "safetyInstructions", dataType = DataType.SERIALIZABLE)
    public SafetyInstructions safetyInstructions;

    @DatabaseField(columnName = "glucoseAdjustments", dataType = DataType.SERIALIZABLE)
    public GlucoseAdjustment[] glucoseAdjustments;

    public enum Status {
        PRESCRIBED("prescribed"),
        STARTED("started"),
        REVISED("revised"),
        STARTED_REVISION("started_revision"),
        RESUMED("resumed"),
        SUSPENDED("suspended"),
        SUSPENDED_BY_PATIENT("suspended_by_patient"),
        SUSPENDED_BY_PROGRAM("suspended_by_program"),
        STOPPED("stopped"),
        TITRATION_RESET("titration_reset"),
        EXPIRED("expired"),
        ENDED_BY_PROVIDER("ended_by_provider"),
        EXPIRED_AND_PROVIDER_ACKED("expired_and_provider_acked");

        public final String jsonValue;

        Status(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        public static Status fromJsonValue(String jsonValue) {
            if (jsonValue == null) {
                return null;
            }
            for (Status val : Status.values()) {
                if (val.jsonValue.equals(jsonValue)) {
                    return val;
                }
            }
            return null;
        }

        /**
         * Only EXPIRED, EXPIRED_AND_PROVIDER_ACKED and ENDED_BY_PROVIDER count as ended. Together
         * with isActive this leaves PRESCRIBED, REVISED, the suspended states, STOPPED and
         * TITRATION_RESET as neither ended nor active.
         */
        public boolean hasEnded() {
            return this == EXPIRED
                    || this == EXPIRED_AND_PROVIDER_ACKED
                    || this == ENDED_BY_PROVIDER;
        }

        public boolean isActive() {
            return this == STARTED || this == RESUMED || this == STARTED_REVISION;
        }
    }

    public enum StatusChangedBy {
        /**
         * These jsonValue strings are mixed-case with a hyphen and are matched exactly, so
         * lowercase input such as professional maps to null.
         */
        PROFESSIONAL("Professional"), PROFESSIONAL_ADMIN("Professional-Admin"), PATIENT("Patient");
        private final String jsonValue;

        StatusChangedBy(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        public static StatusChangedBy fromJsonValue(String jsonValue) {
            if (jsonValue == null) {
                return null;
            }
            for (StatusChangedBy val : StatusChangedBy.values()) {
                if (val.jsonValue.equals(jsonValue)) {
                    return val;
                }
            }
            return null;
        }
    }

    public enum InsulinStrength {
        U100("u_100"), U200("u_200"), SOLOSTAR("solostar_600"), MAX_SOLOSTAR("max_solostar_900");
        public final String jsonValue;

        InsulinStrength(String jsonValue) {
            this.jsonValue = jsonValue;
        }

        static InsulinStrength fromJsonValue(String jsonValue) {
            if (jsonValue == null) {
                return null;
            }
            for (InsulinStrength val : InsulinStrength.values()) {
                if (val.jsonValue.equals(jsonValue)) {
                    return val;
                }
            }
            return null;
        }
    }

    @DatabaseField(columnName = "status", dataType = DataType.ENUM_STRING)
    public Status status;

    @DatabaseField(columnName = "statusChangedBy", dataType = DataType.ENUM_STRING)
    public StatusChangedBy statusChangedBy;

    @DatabaseField(columnName = "targetRangeMin")
    public int targetRangeMin;

    @DatabaseField(columnName = "targetRangeMax")
    public int targetRangeMax;

    /**
     * Unlike the other enum columns it has no dataType, so ORMLite's default handling for enums
     * applies.
     */
    @DatabaseField(columnName = "insulinStrength")
    public InsulinStrength insulinStrength;

    /**
     * Formatted and parsed with LocalizedDateUtil's NoHours helpers, not the ISO 8601 GMT form
     * used for timestampUtc, and it may be null on both sides.
     */
    @DatabaseField(columnName = "endDate", dataType = DataType.DATE_LONG)
    public Date endDate;

    public static final String CLINICIAN_NAME = "clinicianName";
    private static final String CLINICIAN_PHONE = "clinicianPhone";
    private static final String PROVIDER_GROUP_SITE = "providerGroupSite";
    private static final String STARTING_DOSE_TYPE = "startingDoseType";
    public static final String CURRENT_DOSE = "currentDose";
    public static final String END_DATE = "endDate";
    public static final String INSULIN_STRENGTH = "insulinStrength";

    private static final String NAME = "name";
    private static final String INSTRUCTIONS = "instructions";
    private static final String GLUCOSE_ADJUSTMENTS = "glucoseAdjustments";
    private static final String STARTING_DOSE = "startingDose";
    private static final String SAFETY_INSTRUCTIONS = "safetyInstructions";
    private static final String STATUS_CHANGED_BY = "statusChangedBy";
    private static final String STATUS = "status";
    public static final String TARGET_RANGE_MIN = "targetRangeMin";
    public static final String TARGET_RANGE_MAX = "targetRangeMax";
    public static final String TITRATION_PERIOD = "titrationPeriod";
    private static final String REQUIRED_READINGS = "requiredReadings";

    /**
     * Returns null when the alert kind does not match the configured reading type, which includes
     * a null type, so null means the check does not apply. Otherwise it returns the readings taken
     * at or after submittedAt whose timestamp is not in excludeTimes and whose bg is strictly
     * beyond threshold. For example, with threshold 70 and checkGreaterThan false, a bg of 65 is
     * kept and a bg of 70 is dropped.
     */
    private List<GKReading> checkAlert(Context context,
            List<GKReading> readings,
            List<Date> excludeTimes,
            Date submittedAt,
            boolean isFastingAlert,
            ReadingType safetyInstructionsReadingType,
            int threshold,
            boolean checkGreaterThan) {
        if ((isFastingAlert && safetyInstructionsReadingType != ReadingType.FASTING)
                || (!isFastingAlert && safetyInstructionsReadingType != ReadingType.NORMAL)) {
            return null;
        }

        Log.d(Logging.Tags.MIDS.toString(), "Checking for hypo/hyper after : " + submittedAt.toString());

        List<GKReading> filteredReadings = CollectionUtility.filter(readings, reading -> {
            // before() is strict, so a reading stamped exactly at submittedAt passes this test.
            if (reading.timestampGMT.before(submittedAt)) {
                return false;
            }
            // Matching uses Date equality, so only exactly equal millisecond timestamps are
            // excluded.
            if (excludeTimes.contains(reading.timestampGMT)) {
                return false;
            }
            if (checkGreaterThan) {
                return reading.bg > threshold;
            }
            return reading.bg < threshold;
        });
        return filteredReadings;
    }

    /**
     * Looks for readings strictly below hypoThreshold. safetyInstructions must be non-null, since
     * its fields are read before checkAlert runs.
     */
    public List<GKReading> checkHypoAlert(
            Context context,
            List<GKReading> readings,
            List<Date> excludeTimes,
            Date submittedAt,
            boolean isFastingAlert) {
        return checkAlert(
            context,
            readings,
            excludeTimes,
            submittedAt,
            isFastingAlert,
            safetyInstructions.hypoReadingType,
            safetyInstructions.hypoThreshold,
            false);
    }

    /**
     * Mirrors checkHypoAlert with hyperReadingType and hyperThreshold and strict greater-than
     * matching; safetyInstructions must also be set.
     */
    public List<GKReading> checkHyperAlert(
            Context context,
            List<GKReading> readings,
            List<Date> excludeTimes,
            Date submittedAt,
            boolean isFastingAlert) {
        return checkAlert(
                context,
                readings,
                excludeTimes,
                submittedAt,
                isFastingAlert,
                safetyInstructions.hyperReadingType,
                safetyInstructions.hyperThreshold,
                true);
    }

    /**
     * Sums the adjustments of all glucose rules for the given bg and limits the result
     * to the range -8 to 8.
     */
    public int computeAdjustment(int bg) {
        // A null or empty glucoseAdjustments array yields 0. For example, rules returning 5 and 6
        // sum to 11, then min(11, 8) gives 8 and max(8, -8) stays 8, while a sum of -3 passes
        // through unchanged.
        int adjustment = 0;
        if (glucoseAdjustments != null) {
            for (GlucoseAdjustment glucoseAdjustment : glucoseAdjustments) {
                adjustment += glucoseAdjustment.getAdjustment(bg);
            }
        }
        return Math.max(
            Math.min(adjustment, MAX_EXTENSION + 1),
            -(MAX_EXTENSION + 1));
    }


    public GKTreatmentPlan() {
    }

    /**
     * Needs insulinType to be set; the capitalized constant name from toCapitalizedString gets the
     * ® sign appended.
     */
    public String getInsulinTypeWithRightsSymbol() {
        return String.format("%s%s", insulinType.toCapitalizedString(), "®");
    }

    /**
     * Builds the localized text for one alert. HYPER and HYPO pick the single-reading format when
     * consecutiveReadingAckCount is 1 or less. They then fill in the count, the fasting word,
     * numberOfDays, and the threshold after it passes through internalForPrefs with the
     * preferences and is cut to an int. MAX_INSULIN fills in only maximumSingleDose, and any other
     * alert type throws. The count is unboxed in the comparison, so it must be non-null for HYPER
     * and HYPO.
     */
    public String getAlertDetails(Context context, GKPatientAdjustment.AlertType alertType, Integer consecutiveReadingAckCount, Integer numberOfDays, GKPreferences preferences) {
        String fasting = context.getString(R.string.fasting);
        switch (alertType) {
            case HYPER: {
                int formatId = R.string.mids_hyper_alert;
                if (consecutiveReadingAckCount <= 1) {
                    formatId = R.string.mids_hyper_alert_single;
                }
                // The fasting word is left empty only for NORMAL, and any other type, null
                // included, inserts it. An empty word can leave a double space in the format,
                // which removeWhitespace closes up.
                return removeWhitespace(
                    String.format(
                        context.getString(formatId),
                        consecutiveReadingAckCount,
                        safetyInstructions.hyperReadingType == ReadingType.NORMAL ? "" : fasting,
                        numberOfDays,
                        (int) ExtensionsKt.internalForPrefs(ConversionUtil.INSTANCE, safetyInstructions.hyperThreshold, preferences)));
            }
            case HYPO: {
                int formatId = R.string.mids_hypo_alert;
                if (consecutiveReadingAckCount <= 1) {
                    formatId = R.string.mids_hypo_alert_single;
                }
                return removeWhitespace(
                    String.format(
                        context.getString(formatId),
                        consecutiveReadingAckCount,
                        safetyInstructions.hypoReadingType == ReadingType.NORMAL ? "" : fasting,
                        numberOfDays,
                        (int) ExtensionsKt.internalForPrefs(ConversionUtil.INSTANCE, safetyInstructions.hypoThreshold, preferences)));
            }
            case MAX_INSULIN: {
                // The dose goes into the text as stored, with no preference-based conversion,
                // unlike the thresholds above.
                return String.format(context.getString(R.string.mids_maximum_dose), safetyInstructions.maximumSingleDose);
            }
            default:
                throw new IllegalArgumentException("Unhandled alert type: " + alertType);
        }
    }

    // Collapses runs of two or more whitespace characters into a single space.
    private String removeWhitespace(String text) {
        // trim() also strips a space left at either end, for example when the empty fasting word
        // sits at the start or end of the format.
        return text.replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * The JSON shape of the plan: enums and dates become strings, providerGroupSite becomes an
     * object, and safety instructions and glucose rules use their own Gson classes. Because it is
     * an inner, non-static class, each instance is tied to a GKTreatmentPlan, which is how toGson
     * and getJsonElement create it.
     */
    public class GKTreatmentPlanGson extends GKObjectGson implements Gsonable<GKTreatmentPlan> {
        @SerializedName("insulinType")
        public String insulinType;

        @SerializedName(STARTING_DOSE_TYPE)
        public String startingDoseType;

        @SerializedName("timestampUtc")
        public String timestampUtc;

        @SerializedName(STARTING_DOSE)
        public int startingDose;

        @SerializedName(CURRENT_DOSE)
        public Integer currentDose;

        @SerializedName(INSTRUCTIONS)
        public String instructions;

        @SerializedName(NAME)
        public String name;

        @SerializedName(TITRATION_PERIOD)
        public int titrationPeriod;

        @SerializedName(REQUIRED_READINGS)
        public int requiredReadings;

        @SerializedName(CLINICIAN_NAME)
        public String clinicianName;

        @SerializedName(CLINICIAN_PHONE)
        public String clinicianPhone;

        @SerializedName(PROVIDER_GROUP_SITE)
        public JsonObject providerGroupSite;

        @SerializedName(SAFETY_INSTRUCTIONS)
        public SafetyInstructions.Gson safetyInstructions;

        @SerializedName(GLUCOSE_ADJUSTMENTS)
        public GlucoseAdjustment.Gson[] glucoseAdjustments;

        @SerializedName(STATUS)
        public String status;

        @SerializedName(STATUS_CHANGED_BY)
        public String statusChangedBy;

        @SerializedName(TARGET_RANGE_MIN)
        public int targetRangeMin;

        @SerializedName(TARGET_RANGE_MAX)
        public int targetRangeMax;

        @SerializedName(INSULIN_STRENGTH)
        public String insulinStrength;

        @SerializedName(END_DATE)
        public String endDate;
    }

    /**
     * Fills the given holder with the base GKObject fields first and then each plan field. Enums
     * are converted through their jsonValue, and dates through the ISO 8601 GMT and NoHours
     * formatters. Optional parts such as providerGroupSite, safetyInstructions, glucoseAdjustments
     * and the other enums stay null when unset, but status is read directly, so it must be set.
     */
    private GKTreatmentPlanGson getGsonFields(Context context, GKTreatmentPlanGson gkTreatmentPlanGson) {
        super.getGsonFields(gkTreatmentPlanGson);

        gkTreatmentPlanGson.insulinType = (insulinType == null ? null : insulinType.jsonValue);
        gkTreatmentPlanGson.startingDoseType = (startingDoseType == null ? null : StartingDoseType.toJsonValue(startingDoseType));
        gkTreatmentPlanGson.timestampUtc = (DateUtil.formatDateAsISO8601GmtString(timestampUtc));

        gkTreatmentPlanGson.startingDose = startingDose;
        gkTreatmentPlanGson.currentDose = currentDose;
        gkTreatmentPlanGson.instructions = instructions;
        gkTreatmentPlanGson.name = name;
        gkTreatmentPlanGson.titrationPeriod = titrationPeriod;
        gkTreatmentPlanGson.requiredReadings = requiredReadings;
        gkTreatmentPlanGson.clinicianName = clinicianName;
        gkTreatmentPlanGson.clinicianPhone = clinicianPhone;
        // The counterpart of the Gson constructor's siteName read.
        if (providerGroupSite != null) {
            gkTreatmentPlanGson.providerGroupSite = new JsonObject();
            gkTreatmentPlanGson.providerGroupSite.addProperty("siteName", providerGroupSite);
        }
        if (safetyInstructions != null) {
            gkTreatmentPlanGson.safetyInstructions = new SafetyInstructions.Gson();
            gkTreatmentPlanGson.safetyInstructions.hypoReadingType =
                    (safetyInstructions.hypoReadingType == null ? null : ReadingType.toJsonValue(safetyInstructions.hypoReadingType));
            gkTreatmentPlanGson.safetyInstructions.hypoNumberOfReadings = safetyInstructions.hypoNumberOfReadings;
            gkTreatmentPlanGson.safetyInstructions.hypoThreshold = safetyInstructions.hypoThreshold;
            gkTreatmentPlanGson.safetyInstructions.hyperReadingType =
                    (safetyInstructions.hyperReadingType == null ? null : ReadingType.toJsonValue(safetyInstructions.hyperReadingType));
            gkTreatmentPlanGson.safetyInstructions.hyperThreshold = safetyInstructions.hyperThreshold;
            gkTreatmentPlanGson.safetyInstructions.hyperNumberOfReadings = safetyInstructions.hyperNumberOfReadings;
            gkTreatmentPlanGson.safetyInstructions.maximumSingleDose = safetyInstructions.maximumSingleDose;
        }
        if (glucoseAdjustments != null) {
            // Creates a new array of the same length and fills it in the same order, so index i
            // refers to the same rule on both sides.
            gkTreatmentPlanGson.glucoseAdjustments = new GlucoseAdjustment.Gson[glucoseAdjustments.length];
            for (int i = 0; i < glucoseAdjustments.length; ++i) {
                GlucoseAdjustment glucoseAdjustment = glucoseAdjustments[i];
                GlucoseAdjustment.Gson glucoseAdjustmentJson = new GlucoseAdjustment.Gson();
                glucoseAdjustmentJson.glucoseComparison =
                        (glucoseAdjustment.glucoseComparison == null ? null : GlucoseComparison.toJsonValue(glucoseAdjustment.glucoseComparison));
                glucoseAdjustmentJson.insulinCorrection =
                        (glucoseAdjustment.insulinCorrection == null ? null : InsulinCorrection.toJsonValue(glucoseAdjustment.insulinCorrection));
                glucoseAdjustmentJson.glucoseMinimum = glucoseAdjustment.glucoseMinimum;
                glucoseAdjustmentJson.glucoseMaximum = glucoseAdjustment.glucoseMaximum;
                glucoseAdjustmentJson.insulinCorrectionUnits = glucoseAdjustment.insulinCorrectionUnits;

                gkTreatmentPlanGson.glucoseAdjustments[i] = glucoseAdjustmentJson;
            }
        }
        gkTreatmentPlanGson.status = status.jsonValue;
        gkTreatmentPlanGson.statusChangedBy = (statusChangedBy == null ? null : statusChangedBy.jsonValue);
        gkTreatmentPlanGson.targetRangeMin = targetRangeMin;
        gkTreatmentPlanGson.targetRangeMax = targetRangeMax;
        gkTreatmentPlanGson.insulinStrength = insulinStrength == null ? null : insulinStrength.jsonValue;
        gkTreatmentPlanGson.endDate = endDate == null ? null : LocalizedDateUtil.formatMidsDateNoHoursFormat(endDate);
        return gkTreatmentPlanGson;
    }

    /**
     * The inverse of getGsonFields. Base fields come through fromGson and enums through
     * fromJsonValue, so unknown text becomes null. timestampUtc is parsed from ISO 8601 GMT and
     * endDate from the NoHours format. safetyInstructions and glucoseAdjustments are rebuilt as
     * new objects, or set to null when the JSON lacks them.
     */
    public GKTreatmentPlan(GKTreatmentPlanGson treatmentPlanGson) {
        super.fromGson(treatmentPlanGson);
        insulinType = InsulinType.fromJsonValue(treatmentPlanGson.insulinType);
        startingDoseType = StartingDoseType.fromJsonValue(treatmentPlanGson.startingDoseType);
        timestampUtc = DateUtil.parseDateFromISO8601GmtString(treatmentPlanGson.timestampUtc);
        startingDose = treatmentPlanGson.startingDose;
        currentDose = treatmentPlanGson.currentDose;
        instructions = treatmentPlanGson.instructions;
        name = treatmentPlanGson.name;
        titrationPeriod = treatmentPlanGson.titrationPeriod;
        requiredReadings = treatmentPlanGson.requiredReadings;
        clinicianName = treatmentPlanGson.clinicianName;
        clinicianPhone = treatmentPlanGson.clinicianPhone;
        // Only the site name of the provider group site is kept
        if (treatmentPlanGson.providerGroupSite != null && treatmentPlanGson.providerGroupSite.has("siteName")) {
            // A missing object or a missing siteName key leaves providerGroupSite null, and any
            // other properties of that object are ignored.
            providerGroupSite = treatmentPlanGson.providerGroupSite.get("siteName").getAsString();
        }
        if (treatmentPlanGson.safetyInstructions != null) {
            safetyInstructions = new SafetyInstructions();
            safetyInstructions.hypoReadingType = ReadingType.fromJsonValue(treatmentPlanGson.safetyInstructions.hypoReadingType);
            safetyInstructions.hypoNumberOfReadings = treatmentPlanGson.safetyInstructions.hypoNumberOfReadings;
            safetyInstructions.hypoThreshold = treatmentPlanGson.safetyInstructions.hypoThreshold;
            safetyInstructions.hyperReadingType = ReadingType.fromJsonValue(treatmentPlanGson.safetyInstructions.hyperReadingType);
            safetyInstructions.hyperThreshold = treatmentPlanGson.safetyInstructions.hyperThreshold;
            safetyInstructions.hyperNumberOfReadings = treatmentPlanGson.safetyInstructions.hyperNumberOfReadings;
            safetyInstructions.maximumSingleDose = treatmentPlanGson.safetyInstructions.maximumSingleDose;
        } else {
            safetyInstructions = null;
        }
        if (treatmentPlanGson.glucoseAdjustments != null) {
            glucoseAdjustments = new GlucoseAdjustment[treatmentPlanGson.glucoseAdjustments.length];
            for (int i = 0; i < glucoseAdjustments.length; ++i) {
                GlucoseAdjustment.Gson glucoseAdjustmentJson = treatmentPlanGson.glucoseAdjustments[i];
                GlucoseAdjustment glucoseAdjustment = new GlucoseAdjustment();
                glucoseAdjustment.glucoseComparison =
                        GlucoseComparison.fromJsonValue(glucoseAdjustmentJson.glucoseComparison);
                glucoseAdjustment.insulinCorrection =
                        InsulinCorrection.fromJsonValue(glucoseAdjustmentJson.insulinCorrection);
                glucoseAdjustment.glucoseMinimum = glucoseAdjustmentJson.glucoseMinimum;
                glucoseAdjustment.glucoseMaximum = glucoseAdjustmentJson.glucoseMaximum;
                glucoseAdjustment.insulinCorrectionUnits = glucoseAdjustmentJson.insulinCorrectionUnits;
                glucoseAdjustments[i] = glucoseAdjustment;
            }
        } else {
            glucoseAdjustments = null;
        }
        // JSON carries the jsonValue strings, while the status column stores constant names, so
        // each side must be updated when a status is added.
        status = Status.fromJsonValue(treatmentPlanGson.status);
        statusChangedBy = StatusChangedBy.fromJsonValue(treatmentPlanGson.statusChangedBy);
        targetRangeMin = treatmentPlanGson.targetRangeMin;
        targetRangeMax = treatmentPlanGson.targetRangeMax;
        insulinStrength = InsulinStrength.fromJsonValue(treatmentPlanGson.insulinStrength);
        endDate = LocalizedDateUtil.parseMidsDateNoHoursFormat(treatmentPlanGson.endDate);
    }

    /**
     * Returns a newly filled holder each call; the context is only passed along to getGsonFields.
     */
    @Override
    public GKTreatmentPlanGson toGson(Context context) {
        GKTreatmentPlanGson gkTreatmentPlanGson = new GKTreatmentPlanGson();
        return getGsonFields(context, gkTreatmentPlanGson);
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKTreatmentPlanGson gkTreatmentPlanGson = new GKTreatmentPlanGson();
        getGsonFields(context, gkTreatmentPlanGson);
        return new com.google.gson.Gson().toJsonTree(gkTreatmentPlanGson, GKTreatmentPlanGson.class);
    }

    /**
     * For example, a titrationPeriod of 14 gives 21, in the same unit as titrationPeriod.
     */
    public int getMaxPeriodLength() {
        // The titration period plus the allowed extension.
        return titrationPeriod + MAX_EXTENSION;
    }

    /**
     * True only for the two type-and-strength pairs tested by the two methods below; a null
     * insulinType or insulinStrength gives false.
     */
    public boolean isOnlyEvenDosedInsulin() {
        return isTresibaU200() || isToujeoMaxSolostar();
    }

    public boolean isTresibaU200() {
        return insulinType == InsulinType.TRESIBA && insulinStrength != null &&
                insulinStrength == InsulinStrength.U200;
    }

    public boolean isToujeoMaxSolostar() {
        return insulinType == InsulinType.TOUJEO && insulinStrength != null &&
                insulinStrength == InsulinStrength.MAX_SOLOSTAR;
    }
}
