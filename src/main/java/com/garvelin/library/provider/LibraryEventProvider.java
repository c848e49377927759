/*
 * Serves read access to a diabetes log's tables, plus one update path, through a content provider
 * backed by a password-opened SQLCipher database. Each call maps the incoming URI to an integer
 * code with sUriMatcher, then picks a table, a column map and an optional row filter for that
 * code. The event-collection code instead builds one SELECT per table with buildEventQuery,
 * padding absent columns with Null so all of them line up, and joins them into a single union.
 * Every returned cursor and every successful update is tied to the URI for change notification, so
 * observers of that URI are told to reload.
 */
package com.garvelin.library.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.library.utilities.CroUtil;
import com.garvelin.library.utilities.MiscExtensionsKt;
import com.garvelin.util.GKConfig;
import com.garvelin.util.Logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

/**
 * Holds no per-call state besides the logger and the matcher: each query or update opens the
 * database through the helper, runs one statement and returns, so the static maps and clauses are
 * shared by every call.
 */
public abstract class LibraryEventProvider extends ContentProvider {

    /**
     * The tag comes from getClass() at run time, so log lines carry the concrete subclass name
     * rather than this abstract class's name.
     */
    private final Logging logger = Logging.getLogger(this.getClass().getSimpleName());

    /**
     * Must hold a matcher before update or query runs, since both call match on it straight away;
     * the codes it returns are the constants below, and any other code, including
     * UriMatcher.NO_MATCH, ends in the IllegalArgumentException branch.
     */
    UriMatcher sUriMatcher;

    /**
     * Codes come in collection/single pairs where the single-row code is the collection code plus
     * one, for example 1 and 2 for foods or 58 and 59 for ketones; the single-row form carries the
     * row id as the second path segment.
     */
    static final int INCOMING_FOOD_COLLECTION_URI_INDICATOR = 1;
    static final int INCOMING_SINGLE_FOOD_URI_INDICATOR = 2;
    static final int INCOMING_INJECTABLE_MEDICATION_COLLECTION_URI_INDICATOR = 3;
    static final int INCOMING_SINGLE_INJECTABLE_MEDICATION_URI_INDICATOR = 4;
    static final int INCOMING_READING_COLLECTION_URI_INDICATOR = 5;
    static final int INCOMING_SINGLE_READING_URI_INDICATOR = 6;
    static final int INCOMING_NOTE_COLLECTION_URI_INDICATOR = 7;
    static final int INCOMING_SINGLE_NOTE_URI_INDICATOR = 8;
    /**
     * Has no single-row partner, so the CGM carbs table can only be read as a whole collection.
     */
    static final int INCOMING_CGM_CARBS_URI_INDICATOR = 9;
    static final int INCOMING_FAVORITE_FOOD_COLLECTION_URI_INDICATOR = 11;
    static final int INCOMING_SINGLE_FAVORITE_FOOD_URI_INDICATOR = 12;
    static final int INCOMING_METER_COLLECTION_URI_INDICATOR = 13;
    static final int INCOMING_SINGLE_METER_URI_INDICATOR = 14;
    static final int INCOMING_EXERCISE_COLLECTION_URI_INDICATOR = 15;
    static final int INCOMING_SINGLE_EXERCISE_URI_INDICATOR = 16;
    /**
     * Selects the merged view built from many tables at once; it also has no single-row partner.
     */
    static final int INCOMING_EVENT_COLLECTION_URI_INDICATOR = 21;
    static final int INCOMING_HYPO_COLLECTION_URI_INDICATOR = 22;
    static final int INCOMING_SINGLE_HYPO_URI_INDICATOR = 23;
    static final int INCOMING_PUMP_READING_COLLECTION_URI_INDICATOR = 24;
    static final int INCOMING_SINGLE_PUMP_READING_URI_INDICATOR = 25;
    static final int INCOMING_BOLUS_COLLECTION_URI_INDICATOR = 26;
    static final int INCOMING_SINGLE_BOLUS_URI_INDICATOR = 27;
    static final int INCOMING_EXTENDED_BOLUS_COLLECTION_URI_INDICATOR = 28;
    static final int INCOMING_SINGLE_EXTENDED_BOLUS_URI_INDICATOR = 29;
    static final int INCOMING_INSULIN_COLLECTION_URI_INDICATOR = 30;
    static final int INCOMING_SINGLE_INSULIN_URI_INDICATOR = 31;
    static final int INCOMING_ORAL_MEDICATION_COLLECTION_URI_INDICATOR = 32;
    static final int INCOMING_SINGLE_ORAL_MEDICATION_URI_INDICATOR = 33;
    static final int INCOMING_OTHER_MEDICATION_COLLECTION_URI_INDICATOR = 34;
    static final int INCOMING_SINGLE_OTHER_MEDICATION_URI_INDICATOR = 35;
    static final int INCOMING_WEIGHT_COLLECTION_URI_INDICATOR = 50;
    static final int INCOMING_SINGLE_WEIGHT_URI_INDICATOR = 51;
    static final int INCOMING_BLOOD_PRESSURE_COLLECTION_URI_INDICATOR = 52;
    static final int INCOMING_SINGLE_BLOOD_PRESSURE_URI_INDICATOR = 53;
    static final int INCOMING_A1C_COLLECTION_URI_INDICATOR = 54;
    static final int INCOMING_SINGLE_A1C_URI_INDICATOR = 55;
    static final int INCOMING_INSULIN_PEN_ALARM_COLLECTION_URI_INDICATOR = 56;
    static final int INCOMING_SINGLE_INSULIN_PEN_ALARM_URI_INDICATOR = 57;
    static final int INCOMING_KETONE_COLLECTION_URI_INDICATOR = 58;
    static final int INCOMING_SINGLE_KETONE_URI_INDICATOR = 59;

    /**
     * Alias of the synthetic column that each union subquery fills with its own table name as a
     * literal, so a reader of the event cursor can tell which table a row came from; this matters
     * because _id values from different tables may repeat.
     */
    public static final String EVENT_TABLE_NAME_FIELD = "table_name";

    /**
     * Does no setup and reports success; the database is opened lazily inside each query or update
     * call instead.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only single meter-reading rows can be changed; the row id from the URI is always part of the
     * WHERE clause, and the caller's where, if given, can only narrow it further.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {

        DatabaseHelper dbHelper = getDatabaseHelper();
        // The handle is opened with the password from DatabaseHelper.getDatabasePassword, which
        // the encrypted database needs before any statement can run.
        SQLiteDatabase db = dbHelper.getReadableDatabase(DatabaseHelper.getDatabasePassword(getContext()));

        int count;
        switch (sUriMatcher.match(uri)) {
            case INCOMING_SINGLE_READING_URI_INDICATOR:
                // Index 1 is the second path segment, the row id; this relies on the matcher
                // having accepted only URIs with at least two segments for this code.
                String pathSegment = uri.getPathSegments().get(1);
                // The id is quoted by sqlEscapeString and the caller's clause is parenthesised, so
                // for id 7 and where "bg>100" the clause becomes _id='7' AND (bg>100); with an
                // empty where only _id='7' remains, and whereArgs fill any ? marks in the caller's
                // part.
                count = db.update("meterreadings", values, "_id="
                                + DatabaseUtils.sqlEscapeString(pathSegment) +
                                (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            default:
                // Any other URI, collection or single, is rejected here before anything is
                // written.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        logger.d(Logging.Tags.NONE, "Updating " + uri.getPath());
        // Observers of this exact URI are told to reload; a null observer means no registered
        // observer is skipped.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return 0;
    }

    /**
     * Each map sends a caller-facing column name to the SQL used for it; all of them are identity
     * maps, filled once in the static initializer and only read afterwards, and they limit which
     * columns a table query may ask for.
     */
    private static final HashMap<String, String> sFoodProjectionMap;

    private static final HashMap<String, String> sCgmCarbsProjectionMap;

    private static final HashMap<String, String> sExerciseProjectionMap;

    /**
     * Shared by the four medication tables: injectable_medications, insulins, oral_medications and
     * other_medications, so all four must carry every column listed in it.
     */
    private static final HashMap<String, String> sMedicationProjectionMap;

    private static final HashMap<String, String> sMeterProjectionMap;

    private static final HashMap<String, String> sNoteProjectionMap;

    private static final HashMap<String, String> sReadingProjectionMap;

    private static final HashMap<String, String> sKetoneProjectionMap;

    /**
     * Used for the fsfoods table behind the favorite-food codes 11 and 12.
     */
    private static final HashMap<String, String> sFatSecretFoodIdProjectionMap;

    private static final HashMap<String, String> sHypoProjectionMap;

    private static final HashMap<String, String> sPumpReadingProjectionMap;

    private static final HashMap<String, String> sBolusProjectionMap;

    /**
     * Built from a copy of the bolus map, so it must be filled after that map is complete.
     */
    private static final HashMap<String, String> sExtendedBolusProjectionMap;

    private static final HashMap<String, String> sWeightProjectionMap;

    private static final HashMap<String, String> sBloodPressureProjectionMap;

    private static final HashMap<String, String> sA1CProjectionMap;

    private static final HashMap<String, String> sInsulinPenAlarmProjectionMap;

    static {
        // Runs once when the class loads, before any instance can call query, so the maps are
        // complete by the time setProjectionMap hands them to a builder.
        sFoodProjectionMap = new HashMap<>();
        sFoodProjectionMap.put("_id", "_id");
        sFoodProjectionMap.put("timestamp", "timestamp");
        sFoodProjectionMap.put("updatedAt", "updatedAt");
        sFoodProjectionMap.put("softDeleted", "softDeleted");
        sFoodProjectionMap.put("carbs", "carbs");
        sFoodProjectionMap.put("calories", "calories");
        sFoodProjectionMap.put("fat", "fat");
        sFoodProjectionMap.put("protein", "protein");
        sFoodProjectionMap.put("name", "name");
        sFoodProjectionMap.put("meterGuid", "meterGuid");
        sFoodProjectionMap.put("numberOfServings", "numberOfServings");
        sFoodProjectionMap.put("servingQuantity", "servingQuantity");
        sFoodProjectionMap.put("servingUnit", "servingUnit");
        sFoodProjectionMap.put("imageUrl", "imageUrl");
        sFoodProjectionMap.put("manuallyEnteredText", "manuallyEnteredText");
        sFoodProjectionMap.put("externalId", "externalId");
        sFoodProjectionMap.put("source", "source");

        sCgmCarbsProjectionMap = new HashMap<>();
        sCgmCarbsProjectionMap.put("_id", "_id");
        sCgmCarbsProjectionMap.put("timestamp", "timestamp");
        sCgmCarbsProjectionMap.put("eventTime", "eventTime");
        sCgmCarbsProjectionMap.put("cgmCarbs", "cgmCarbs");
        sCgmCarbsProjectionMap.put("cgmDeviceGuid", "cgmDeviceGuid");

        sExerciseProjectionMap = new HashMap<>();
        sExerciseProjectionMap.put("_id", "_id");
        sExerciseProjectionMap.put("timestamp", "timestamp");
        sExerciseProjectionMap.put("updatedAt", "updatedAt");
        sExerciseProjectionMap.put("softDeleted", "softDeleted");
        sExerciseProjectionMap.put("name", "name");
        sExerciseProjectionMap.put("intensity", "intensity");
        sExerciseProjectionMap.put("duration", "duration");
        sExerciseProjectionMap.put("calories_burned", "calories_burned");

        sMedicationProjectionMap = new HashMap<>();
        sMedicationProjectionMap.put("_id", "_id");
        sMedicationProjectionMap.put("timestamp", "timestamp");
        sMedicationProjectionMap.put("updatedAt", "updatedAt");
        sMedicationProjectionMap.put("softDeleted", "softDeleted");
        sMedicationProjectionMap.put("value", "value");
        sMedicationProjectionMap.put("name", "name");
        sMedicationProjectionMap.put("units", "units");
        sMedicationProjectionMap.put("insulinPenGuid", "insulinPenGuid");
        sMedicationProjectionMap.put("meterGuid", "meterGuid");
        sMedicationProjectionMap.put("insulinType", "insulinType");
        sMedicationProjectionMap.put("incomplete", "incomplete");
        sMedicationProjectionMap.put("editable", "editable");
        sMedicationProjectionMap.put("overrideValue", "overrideValue");
        sMedicationProjectionMap.put("overrideReferenceCompatiblePenId", "overrideReferenceCompatiblePenId");
        sMedicationProjectionMap.put("compatiblePenIncrements", "compatiblePenIncrements");
        sMedicationProjectionMap.put("referenceCompatiblePenId", "referenceCompatiblePenId");
        sMedicationProjectionMap.put("overriddenAt", "overriddenAt");
        sMedicationProjectionMap.put("deviceDelivered", "deviceDelivered");
        sMedicationProjectionMap.put("manuallyEnteredText", "manuallyEnteredText");
        sMedicationProjectionMap.put("acceptedPrime", "acceptedPrime");
        sMedicationProjectionMap.put("suspectedPrime", "suspectedPrime");

        sMeterProjectionMap = new HashMap<>();
        sMeterProjectionMap.put("_id", "_id");
        sMeterProjectionMap.put("updatedAt", "updatedAt");
        sMeterProjectionMap.put("softDeleted", "softDeleted");
        sMeterProjectionMap.put("name", "name");
        sMeterProjectionMap.put("type", "type");
        sMeterProjectionMap.put("serialNumber", "serialNumber");
        sMeterProjectionMap.put("firstsyncdate", "firstsyncdate");
        sMeterProjectionMap.put("nextreadingindex", "nextreadingindex");

        sNoteProjectionMap = new HashMap<>();
        sNoteProjectionMap.put("_id", "_id");
        sNoteProjectionMap.put("timestamp", "timestamp");
        sNoteProjectionMap.put("updatedAt", "updatedAt");
        sNoteProjectionMap.put("softDeleted", "softDeleted");
        sNoteProjectionMap.put("comments", "comments");
        sNoteProjectionMap.put("stock_notes", "stock_notes");

        sReadingProjectionMap = new HashMap<>();
        sReadingProjectionMap.put("_id", "_id");
        sReadingProjectionMap.put("timestamp", "timestamp");
        sReadingProjectionMap.put("updatedAt", "updatedAt");
        sReadingProjectionMap.put("softDeleted", "softDeleted");
        sReadingProjectionMap.put("bg", "bg");
        sReadingProjectionMap.put("userMealTag", "userMealTag");
        sReadingProjectionMap.put("meterMealTag", "meterMealTag");
        sReadingProjectionMap.put("detailedMealTag", "detailedMealTag");
        sReadingProjectionMap.put("meterIndex", "meterIndex");
        sReadingProjectionMap.put("meterGuid", "meterGuid");
        sReadingProjectionMap.put("timeOffset", "timeOffset");

        sKetoneProjectionMap = new HashMap<>();
        sKetoneProjectionMap.put("_id", "_id");
        sKetoneProjectionMap.put("timestamp", "timestamp");
        sKetoneProjectionMap.put("valueMmoll", "valueMmoll");
        sKetoneProjectionMap.put("hi", "hi");

        sFatSecretFoodIdProjectionMap = new HashMap<>();
        sFatSecretFoodIdProjectionMap.put("_id", "_id");
        sFatSecretFoodIdProjectionMap.put("timestamp", "timestamp");
        sFatSecretFoodIdProjectionMap.put("updatedAt", "updatedAt");
        sFatSecretFoodIdProjectionMap.put("softDeleted", "softDeleted");
        sFatSecretFoodIdProjectionMap.put("foodfatsecretid", "foodfatsecretid");

        sHypoProjectionMap = new HashMap<>();
        sHypoProjectionMap.put("_id", "_id");
        sHypoProjectionMap.put("timestamp", "timestamp");
        sHypoProjectionMap.put("updatedAt", "updatedAt");
        sHypoProjectionMap.put("softDeleted", "softDeleted");
        sHypoProjectionMap.put("readings", "readings");
        sHypoProjectionMap.put("symptoms", "symptoms");
        sHypoProjectionMap.put("causes", "causes");
        sHypoProjectionMap.put("treatments", "treatments");
        sHypoProjectionMap.put("symptomsComment", "symptomsComment");
        sHypoProjectionMap.put("causesComment", "causesComment");
        sHypoProjectionMap.put("treatmentsComment", "treatmentsComment");
        sHypoProjectionMap.put("requiredAssistanceComment", "requiredAssistanceComment");
        sHypoProjectionMap.put("juiceComment", "juiceComment");
        sHypoProjectionMap.put("foodComment", "foodComment");
        sHypoProjectionMap.put("glucoseTabletComment", "glucoseTabletComment");
        sHypoProjectionMap.put("glucoseGelComment", "glucoseGelComment");

        sPumpReadingProjectionMap = new HashMap<>();
        sPumpReadingProjectionMap.put("_id", "_id");
        sPumpReadingProjectionMap.put("updatedAt", "updatedAt");
        sPumpReadingProjectionMap.put("pumpTimestamp", "pumpTimestamp");
        sPumpReadingProjectionMap.put("value", "value");
        sPumpReadingProjectionMap.put("type", "type");
        sPumpReadingProjectionMap.put("mealTag", "mealTag");

        sBolusProjectionMap = new HashMap<>();
        sBolusProjectionMap.put("_id", "_id");
        sBolusProjectionMap.put("updatedAt", "updatedAt");
        sBolusProjectionMap.put("pumpTimestamp", "pumpTimestamp");
        sBolusProjectionMap.put("insulinProgrammed", "insulinProgrammed");
        sBolusProjectionMap.put("insulinDelivered", "insulinDelivered");
        sBolusProjectionMap.put("bloodGlucoseInput", "bloodGlucoseInput");
        sBolusProjectionMap.put("carbsInput", "carbsInput");
        sBolusProjectionMap.put("insulinRecommendationForCorrection", "insulinRecommendationForCorrection");
        sBolusProjectionMap.put("insulinRecommendationForCarbs", "insulinRecommendationForCarbs");
        sBolusProjectionMap.put("insulinSensitivityFactor", "insulinSensitivityFactor");
        sBolusProjectionMap.put("carbsRatio", "carbsRatio");
        sBolusProjectionMap.put("totalInsulinRecommendation", "totalInsulinRecommendation");
        sBolusProjectionMap.put("override", "override");
        sBolusProjectionMap.put("targetBloodGlucose", "targetBloodGlucose");
        sBolusProjectionMap.put("insulinOnBoard", "insulinOnBoard");
        sBolusProjectionMap.put("type", "type");

        // Extended boluses share all bolus columns plus their own
        sExtendedBolusProjectionMap = new HashMap<>();
        // putAll copies the bolus entries present at this moment; an entry added to
        // sBolusProjectionMap after this line would not reach the extended map.
        sExtendedBolusProjectionMap.putAll(sBolusProjectionMap);
        sExtendedBolusProjectionMap.put("initialDelivery", "initialDelivery");
        sExtendedBolusProjectionMap.put("extendedDelivery", "extendedDelivery");
        sExtendedBolusProjectionMap.put("extendedBolusSplit", "extendedBolusSplit");
        sExtendedBolusProjectionMap.put("extendedBolusDuration", "extendedBolusDuration");

        sWeightProjectionMap = new HashMap<>();
        sWeightProjectionMap.put("_id", "_id");
        sWeightProjectionMap.put("timestamp", "timestamp");
        sWeightProjectionMap.put("updatedAt", "updatedAt");
        sWeightProjectionMap.put("softDeleted", "softDeleted");
        sWeightProjectionMap.put("manual", "manual");
        sWeightProjectionMap.put("biometric_data_source", "biometric_data_source");
        sWeightProjectionMap.put("value_weight", "value_weight");

        sBloodPressureProjectionMap = new HashMap<>();
        sBloodPressureProjectionMap.put("_id", "_id");
        sBloodPressureProjectionMap.put("timestamp", "timestamp");
        sBloodPressureProjectionMap.put("updatedAt", "updatedAt");
        sBloodPressureProjectionMap.put("softDeleted", "softDeleted");
        sBloodPressureProjectionMap.put("manual", "manual");
        sBloodPressureProjectionMap.put("biometric_data_source", "biometric_data_source");
        sBloodPressureProjectionMap.put("systolic", "systolic");
        sBloodPressureProjectionMap.put("diastolic", "diastolic");
        sBloodPressureProjectionMap.put("heartRate", "heartRate");

        sA1CProjectionMap = new HashMap<>();
        sA1CProjectionMap.put("_id", "_id");
        sA1CProjectionMap.put("timestamp", "timestamp");
        sA1CProjectionMap.put("updatedAt", "updatedAt");
        sA1CProjectionMap.put("softDeleted", "softDeleted");
        sA1CProjectionMap.put("manual", "manual");
        sA1CProjectionMap.put("biometric_data_source", "biometric_data_source");
        sA1CProjectionMap.put("value_a1c", "value_a1c");

        sInsulinPenAlarmProjectionMap = new HashMap<>();
        sInsulinPenAlarmProjectionMap.put("_id", "_id");
        sInsulinPenAlarmProjectionMap.put("timestamp", "timestamp");
        sInsulinPenAlarmProjectionMap.put("updatedAt", "updatedAt");
        sInsulinPenAlarmProjectionMap.put("softDeleted", "softDeleted");
        sInsulinPenAlarmProjectionMap.put("insulin_pen_alarm_type", "insulin_pen_alarm_type");
        sInsulinPenAlarmProjectionMap.put("errorCode", "errorCode");
    }

    /**
     * Both clauses hide rows marked soft-deleted; the first is applied only to the hypo
     * collection, the second is the base filter of every event-union subquery.
     */
    private static final String EVENT_READING_WHERE_CLAUSE = "softDeleted=0";
    private static final String EVENT_WHERE_CLAUSE = "softDeleted=0";

    /**
     * Table and single-row codes configure one builder and run it with the caller's projection,
     * selection, arguments and order; the event code builds and runs a union and returns from
     * inside the switch, so the shared code after the switch only serves table queries.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        DatabaseHelper dbHelper = getDatabaseHelper();
        SQLiteDatabase db = dbHelper.getReadableDatabase(DatabaseHelper.getDatabasePassword(getContext()));
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String pathSegment;

        // Logged before matching, so rejected URIs still appear in the log.
        logger.d(Logging.Tags.NONE, "Querying " + uri.getPath());

        switch (sUriMatcher.match(uri)) {
            case INCOMING_FOOD_COLLECTION_URI_INDICATOR:
                qb.setTables("foods");
                qb.setProjectionMap(sFoodProjectionMap);
                break;

            case INCOMING_SINGLE_FOOD_URI_INDICATOR:
                // For a URI whose second segment is 42 the filter below becomes _id='42', quoted
                // by sqlEscapeString so the segment cannot end the string literal.
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("foods");
                qb.setProjectionMap(sFoodProjectionMap);
                // appendWhere text is combined with the caller's selection by the builder, so a
                // single-row request can never return other rows even when selection is set.
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_CGM_CARBS_URI_INDICATOR:
                qb.setTables("gkcgmcarbsevent");
                qb.setProjectionMap(sCgmCarbsProjectionMap);
                break;

            case INCOMING_EXERCISE_COLLECTION_URI_INDICATOR:
                qb.setTables("exercises");
                qb.setProjectionMap(sExerciseProjectionMap);
                break;

            case INCOMING_SINGLE_EXERCISE_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("exercises");
                qb.setProjectionMap(sExerciseProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            // The four medication codes differ only in table name; they all use the shared
            // medication map.
            case INCOMING_INJECTABLE_MEDICATION_COLLECTION_URI_INDICATOR:
                qb.setTables("injectable_medications");
                qb.setProjectionMap(sMedicationProjectionMap);
                break;

            case INCOMING_SINGLE_INJECTABLE_MEDICATION_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("injectable_medications");
                qb.setProjectionMap(sMedicationProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_INSULIN_COLLECTION_URI_INDICATOR:
                qb.setTables("insulins");
                qb.setProjectionMap(sMedicationProjectionMap);
                break;

            case INCOMING_SINGLE_INSULIN_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("insulins");
                qb.setProjectionMap(sMedicationProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_ORAL_MEDICATION_COLLECTION_URI_INDICATOR:
                qb.setTables("oral_medications");
                qb.setProjectionMap(sMedicationProjectionMap);
                break;

            case INCOMING_SINGLE_ORAL_MEDICATION_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("oral_medications");
                qb.setProjectionMap(sMedicationProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_OTHER_MEDICATION_COLLECTION_URI_INDICATOR:
                qb.setTables("other_medications");
                qb.setProjectionMap(sMedicationProjectionMap);
                break;

            case INCOMING_SINGLE_OTHER_MEDICATION_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("other_medications");
                qb.setProjectionMap(sMedicationProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_METER_COLLECTION_URI_INDICATOR:
                qb.setTables("meters");
                qb.setProjectionMap(sMeterProjectionMap);
                break;

            case INCOMING_SINGLE_METER_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("meters");
                qb.setProjectionMap(sMeterProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_NOTE_COLLECTION_URI_INDICATOR:
                qb.setTables("notes");
                qb.setProjectionMap(sNoteProjectionMap);
                break;

            case INCOMING_SINGLE_NOTE_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("notes");
                qb.setProjectionMap(sNoteProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_WEIGHT_COLLECTION_URI_INDICATOR:
                qb.setTables("weights");
                qb.setProjectionMap(sWeightProjectionMap);
                break;

            case INCOMING_SINGLE_WEIGHT_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("weights");
                qb.setProjectionMap(sWeightProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_BLOOD_PRESSURE_COLLECTION_URI_INDICATOR:
                qb.setTables("bloodPressures");
                qb.setProjectionMap(sBloodPressureProjectionMap);
                break;

            case INCOMING_SINGLE_BLOOD_PRESSURE_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("bloodPressures");
                qb.setProjectionMap(sBloodPressureProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_A1C_COLLECTION_URI_INDICATOR:
                qb.setTables("a1cs");
                qb.setProjectionMap(sA1CProjectionMap);
                break;

            case INCOMING_SINGLE_A1C_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("a1cs");
                qb.setProjectionMap(sA1CProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_KETONE_COLLECTION_URI_INDICATOR:
                qb.setTables("ketonereadings");
                qb.setProjectionMap(sKetoneProjectionMap);
                break;

            case INCOMING_SINGLE_KETONE_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("ketonereadings");
                qb.setProjectionMap(sKetoneProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_INSULIN_PEN_ALARM_COLLECTION_URI_INDICATOR:
                qb.setTables("insulin_pen_alarms");
                qb.setProjectionMap(sInsulinPenAlarmProjectionMap);
                break;

            case INCOMING_SINGLE_INSULIN_PEN_ALARM_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("insulin_pen_alarms");
                qb.setProjectionMap(sInsulinPenAlarmProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_READING_COLLECTION_URI_INDICATOR:
                qb.setTables("meterreadings");
                qb.setProjectionMap(sReadingProjectionMap);
                break;

            case INCOMING_SINGLE_READING_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("meterreadings");
                qb.setProjectionMap(sReadingProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            // Favorite foods live in the fsfoods table and are read through their own small map.
            case INCOMING_FAVORITE_FOOD_COLLECTION_URI_INDICATOR:
                qb.setTables("fsfoods");
                qb.setProjectionMap(sFatSecretFoodIdProjectionMap);
                break;

            case INCOMING_SINGLE_FAVORITE_FOOD_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("fsfoods");
                qb.setProjectionMap(sFatSecretFoodIdProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_HYPO_COLLECTION_URI_INDICATOR:
                qb.setTables("hypos");
                qb.setProjectionMap(sHypoProjectionMap);
                // Only this collection filters out soft-deleted rows on its own; the other
                // collections return them unless the caller's selection excludes them.
                qb.appendWhere(EVENT_READING_WHERE_CLAUSE);
                break;

            case INCOMING_SINGLE_HYPO_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("hypos");
                qb.setProjectionMap(sHypoProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                // The single-row form has no softDeleted filter, so a soft-deleted hypo can still
                // be read by id.
                break;

            case INCOMING_PUMP_READING_COLLECTION_URI_INDICATOR:
                // Pump tables are read with maps that use pumpTimestamp instead of timestamp, so
                // callers must name that column when sorting or filtering.
                qb.setTables("pump_readings");
                qb.setProjectionMap(sPumpReadingProjectionMap);
                break;

            case INCOMING_SINGLE_PUMP_READING_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("pump_readings");
                qb.setProjectionMap(sPumpReadingProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_BOLUS_COLLECTION_URI_INDICATOR:
                qb.setTables("boluses");
                qb.setProjectionMap(sBolusProjectionMap);
                break;

            case INCOMING_SINGLE_BOLUS_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("boluses");
                qb.setProjectionMap(sBolusProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            case INCOMING_EXTENDED_BOLUS_COLLECTION_URI_INDICATOR:
                qb.setTables("extended_boluses");
                qb.setProjectionMap(sExtendedBolusProjectionMap);
                break;

            case INCOMING_SINGLE_EXTENDED_BOLUS_URI_INDICATOR:
                pathSegment = uri.getPathSegments().get(1);
                qb.setTables("extended_boluses");
                qb.setProjectionMap(sExtendedBolusProjectionMap);
                qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(pathSegment));
                break;

            // Merges rows from many tables into one cursor; the caller's projection, selection and
            // selectionArgs are not applied in this branch, only sortOrder is passed on to the
            // union.
            case INCOMING_EVENT_COLLECTION_URI_INDICATOR:
                String whereClause = EVENT_WHERE_CLAUSE;
                String pumpWhereClause = EVENT_WHERE_CLAUSE;

                // When GKConfig.isCro is true, both clauses gain a lower time bound taken from the
                // 90-day limit date.
                if (GKConfig.isCro(getContext())) {
                    Date startDateOf90DayCroLimit = MiscExtensionsKt.getStartDateOf90DayCroLimit(getContext());
                    // The bound is compared as epoch milliseconds, so with a limit date whose
                    // getTime() is 1700000000000 the clause reads softDeleted=0 AND
                    // timestamp>=1700000000000, and the pump form uses
                    // pumpTimestamp>=1700000000000.
                    whereClause = EVENT_WHERE_CLAUSE + " AND timestamp>=" + startDateOf90DayCroLimit.getTime();
                    pumpWhereClause = EVENT_WHERE_CLAUSE + " AND pumpTimestamp>=" + startDateOf90DayCroLimit.getTime();
                }

                // Each subquery applies its clause to its own table, so every table listed must
                // have a softDeleted column and, under the time bound, the time column named in
                // that clause, or the union fails as a whole.
                String meterQuery = buildEventQuery("meterreadings", whereClause);
                String foodQuery = buildEventQuery("foods", whereClause);
                String cgmCarbsQuery = buildEventQuery("gkcgmcarbsevent", whereClause);
                String injectableMedicationQuery = buildEventQuery("injectable_medications", whereClause);
                String insulinQuery = buildEventQuery("insulins", whereClause);
                String oralMedicationQuery = buildEventQuery("oral_medications", whereClause);
                String otherMedicationQuery = buildEventQuery("other_medications", whereClause);
                String exerciseQuery = buildEventQuery("exercises", whereClause);
                String noteQuery = buildEventQuery("notes", whereClause);
                String validicBiometricMeasurementQuery = buildEventQuery("validic_biometric_measurement", whereClause);
                String validicFitnessQuery = buildEventQuery("validic_fitness", whereClause);
                String validicRoutineQuery = buildEventQuery("validic_routine", whereClause);
                String validicWeightQuery = buildEventQuery("validic_weight", whereClause);
                // The three pump tables get the pumpTimestamp clause because buildEventQuery reads
                // their time from pumpTimestamp rather than timestamp.
                String pumpReadingQuery = buildEventQuery("pump_readings", pumpWhereClause);
                String bolusQuery = buildEventQuery("boluses", pumpWhereClause);
                String extendedBolusQuery = buildEventQuery("extended_boluses", pumpWhereClause);
                String weightQuery = buildEventQuery("weights", whereClause);
                String bloodPressureQuery = buildEventQuery("bloodPressures", whereClause);
                String a1cQuery = buildEventQuery("a1cs", whereClause);
                String insulinPenAlarmQuery = buildEventQuery("insulin_pen_alarms", whereClause);
                String ketoneQuery = buildEventQuery("ketonereadings", whereClause);

                String combinedQuery;

                // In blinded mode 14 subqueries are merged; meter readings, CGM carbs, pump
                // readings, boluses, extended boluses, insulin pen alarms and ketone readings are
                // left out, so those seven tables never reach the cursor.
                if (CroUtil.INSTANCE.isBlindedMode(getContext())) {
                    combinedQuery = qb.buildUnionQuery(new String[]{
                            foodQuery, injectableMedicationQuery, insulinQuery, oralMedicationQuery,
                            otherMedicationQuery, exerciseQuery, noteQuery,
                            validicBiometricMeasurementQuery, validicFitnessQuery, validicRoutineQuery,
                            validicWeightQuery, weightQuery, bloodPressureQuery, a1cQuery
                    }, sortOrder, null);
                } else {
                    // All 21 subqueries are merged here. A SQLite compound SELECT takes its column
                    // names from its first member, so pump rows show their pumpTimestamp under
                    // timestamp, and sortOrder must use those first-member names.
                    combinedQuery = qb.buildUnionQuery(new String[]{
                            meterQuery, foodQuery, cgmCarbsQuery, injectableMedicationQuery,
                            insulinQuery, oralMedicationQuery, otherMedicationQuery, exerciseQuery, noteQuery,
                            validicBiometricMeasurementQuery, validicFitnessQuery, validicRoutineQuery, validicWeightQuery,
                            pumpReadingQuery, bolusQuery, extendedBolusQuery, weightQuery, bloodPressureQuery, a1cQuery, insulinPenAlarmQuery,
                            ketoneQuery
                    }, sortOrder, null);
                }

                // The union is run as raw SQL without a try block, so errors from it propagate to
                // the caller instead of becoming a null cursor as in the table branch; the final
                // argument is the edit table name.
                Cursor c = db.rawQueryWithFactory(null, combinedQuery, null, "exercises");
                if (c != null) {
                    // Registering the URI lets a later notifyChange on it, such as the one in
                    // update for that same URI, mark this cursor stale.
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return c;

            default:
                // Unknown codes are rejected before any SQL runs, so no cursor is produced for
                // them.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Cursor c = null;
        try {
            // With a projection map set, a null projection selects every mapped column, and a
            // requested name absent from the map makes the builder reject the query.
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            // Any failure, including a rejected column, is logged and swallowed, leaving c null so
            // the caller receives null rather than an exception.
            logger.e(Logging.Tags.NONE, "Unable to query readings", e);
        }

        if (c != null) {
            // A null result gets no notification URI; the caller must handle a null cursor.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    // Selects the shared event column set from one table, using Null placeholders for
    // columns the table lacks, so that all tables can be combined in one union query.
    private String buildEventQuery(String table, String whereClause) {
        // Each if/else below adds the same number of entries on both branches, so every table
        // yields 65 columns in one fixed order; a UNION needs matching column counts and
        // positions, so any new column must be added in both branches of its block.
        String timestampField = "timestamp";
        String pumpTimestampField = "pumpTimestamp";
        ArrayList<String> events = new ArrayList<>();
        events.add("_id");
        // The three pump tables store their time as pumpTimestamp; it takes the second slot, which
        // the union names timestamp.
        if (table.equals("pump_readings") || table.equals("boluses") || table.equals("extended_boluses")) {
            events.add(pumpTimestampField);
        } else {
            events.add(timestampField);
        }
        // For "foods" this becomes 'foods' as table_name, a constant string stamped on each row of
        // that subquery.
        events.add("'" + table + "' as " + EVENT_TABLE_NAME_FIELD);

        // Only these six tables have name and manuallyEnteredText; every other table gets Null for
        // both so the positions stay the same.
        if (table.equals("foods") ||
                table.equals("exercises") ||
                table.equals("injectable_medications") ||
                table.equals("insulins") ||
                table.equals("oral_medications") ||
                table.equals("other_medications")) {
            events.add("name");
            events.add("manuallyEnteredText");
        } else {
            events.add("Null as name");
            events.add("Null as manuallyEnteredText");
        }

        if (table.equals("gkcgmcarbsevent")) {
            events.add("eventTime");
            events.add("cgmCarbs");
            events.add("cgmDeviceGuid");
        } else {
            events.add("Null as eventTime");
            events.add("Null as cgmCarbs");
            events.add("Null as cgmDeviceGuid");
        }

        // Only the four medication tables expose value here; pump_readings also has a value
        // column, but it goes to the bg slot below, so in the union a pump row's value column is
        // Null.
        if (table.equals("injectable_medications") ||
                table.equals("insulins") ||
                table.equals("oral_medications") ||
                table.equals("other_medications")) {
            events.add("value");
        } else {
            events.add("Null as value");
        }

        // Meter readings and pump readings share the glucose slots: a pump row shows value as bg
        // and mealTag as meterMealTag, and has Null for the user and detailed tags.
        if (table.equals("meterreadings")) {
            events.add("bg");
            events.add("meterMealTag");
            events.add("userMealTag");
            events.add("detailedMealTag");
        } else if (table.equals("pump_readings")) {
            events.add("value as bg");
            events.add("mealTag as meterMealTag");
            events.add("Null as userMealTag");
            events.add("Null as detailedMealTag");
        } else {
            events.add("Null as bg");
            events.add("Null as meterMealTag");
            events.add("Null as userMealTag");
            events.add("Null as detailedMealTag");
        }

        if (table.equals("injectable_medications") ||
                table.equals("insulins") ||
                table.equals("oral_medications") ||
                table.equals("other_medications")) {
            events.add("units");
            events.add("insulinPenGuid");
        } else {
            events.add("Null as units");
            events.add("Null as insulinPenGuid");
        }

        // Only the insulins table supplies these twelve insulin columns; the other three
        // medication tables get Null for all of them, even though they share a projection map.
        if (table.equals("insulins")) {
            events.add("insulinType");
            events.add("deviceDelivered");
            events.add("medicationReference");
            events.add("acceptedPrime");
            events.add("suspectedPrime");
            events.add("incomplete");
            events.add("editable");
            events.add("overrideValue");
            events.add("overrideReferenceCompatiblePenId");
            events.add("referenceCompatiblePenId");
            events.add("compatiblePenIncrements");
            events.add("overriddenAt");
        } else {
            events.add("Null as insulinType");
            events.add("Null as deviceDelivered");
            events.add("Null as medicationReference");
            events.add("Null as acceptedPrime");
            events.add("Null as suspectedPrime");
            events.add("Null as incomplete");
            events.add("Null as editable");
            events.add("Null as overrideValue");
            events.add("Null as overrideReferenceCompatiblePenId");
            events.add("Null as referenceCompatiblePenId");
            events.add("Null as compatiblePenIncrements");
            events.add("Null as overriddenAt");
        }

        if (table.equals("notes")) {
            events.add("comments");
            events.add("stock_notes");
        } else {
            events.add("Null as comments");
            events.add("Null as stock_notes");
        }

        if (table.equals("exercises")) {
            events.add("duration");
            events.add("intensity");
            events.add("calories_burned");
        } else {
            events.add("Null as duration");
            events.add("Null as intensity");
            events.add("Null as calories_burned");
        }

        // Foods supply their eight nutrition and origin columns; other tables get Null for each
        // except source, which the four validic_ tables fill from their own column.
        if (table.equals("foods")) {
            events.add("carbs");
            events.add("calories");
            events.add("fat");
            events.add("protein");
            events.add("imageUrl");
            events.add("externalId");
            events.add("source");
            events.add("servingQuantity");
        } else {
            events.add("Null as carbs");
            events.add("Null as calories");
            events.add("Null as fat");
            events.add("Null as protein");
            events.add("Null as imageUrl");
            events.add("Null as externalId");
            if (table.equals("validic_fitness") || table.equals("validic_weight") || table.equals("validic_biometric_measurement") || table.equals("validic_routine")) {
                events.add("source");
            } else {
                events.add("Null as source");
            }
            events.add("Null as servingQuantity");
        }

        // The four validic_ tables add their data and source columns; any other table gets Null
        // for data, and foods add their source here as well, keeping the count per table the same.
        if (table.equals("validic_fitness") || table.equals("validic_weight") || table.equals("validic_biometric_measurement") || table.equals("validic_routine")) {
            events.add("data");
            events.add("source");
        } else {
            events.add("Null as data");
            events.add(table.equals("foods") ? "source" : "Null as source");
        }

        if (table.equals("pump_readings")) {
            events.add("mealTagSource");
            events.add("type");
        } else {
            events.add("Null as mealTagSource");
            events.add("Null as type");
        }

        // Both bolus tables fill these seven columns, and only extended_boluses adds the three
        // delivery columns in the next block.
        if (table.equals("boluses") || table.equals("extended_boluses")) {
            events.add("carbsInput");
            events.add("insulinDelivered");
            events.add("insulinProgrammed");
            events.add("bloodGlucoseInput");
            events.add("insulinRecommendationForCorrection");
            events.add("insulinRecommendationForCarbs");
            events.add("insulinOnBoard");
        } else {
            events.add("Null as carbsInput");
            events.add("Null as insulinDelivered");
            events.add("Null as insulinProgrammed");
            events.add("Null as bloodGlucoseInput");
            events.add("Null as insulinRecommendationForCorrection");
            events.add("Null as insulinRecommendationForCarbs");
            events.add("Null as insulinOnBoard");
        }

        if (table.equals("extended_boluses")) {
            events.add("initialDelivery");
            events.add("extendedDelivery");
            events.add("extendedBolusDuration");
        } else {
            events.add("Null as initialDelivery");
            events.add("Null as extendedDelivery");
            events.add("Null as extendedBolusDuration");
        }

        // Weights, blood pressures and A1C rows share the manual flag and data source slots; each
        // then fills only its own value columns below.
        if (table.equals("weights") || table.equals("bloodPressures") || table.equals("a1cs")) {
            events.add("manual");
            events.add("biometric_data_source");
        } else {
            events.add("Null as manual");
            events.add("Null as biometric_data_source");
        }

        if (table.equals("weights")) {
            events.add("value_weight");
        } else {
            events.add("Null as value_weight");
        }

        if (table.equals("bloodPressures")) {
            events.add("systolic");
            events.add("diastolic");
            events.add("heartRate");
        } else {
            events.add("Null as systolic");
            events.add("Null as diastolic");
            events.add("Null as heartRate");
        }

        if (table.equals("a1cs")) {
            events.add("value_a1c");
        } else {
            events.add("Null as value_a1c");
        }

        // Pen alarms and ketone readings each fill their two columns here, so their rows appear
        // with their values only when they are part of the union, which is outside blinded mode.
        if (table.equals("insulin_pen_alarms")) {
            events.add("insulin_pen_alarm_type");
            events.add("errorCode");
        } else {
            events.add("Null as insulin_pen_alarm_type");
            events.add("Null as errorCode");
        }

        if (table.equals("ketonereadings")) {
            events.add("hi");
            events.add("valueMmoll");
        } else {
            events.add("Null as hi");
            events.add("Null as valueMmoll");
        }
        // The list is copied into an array because buildQuery takes the columns as a String array.
        String[] eventArray = new String[events.size()];
        eventArray = events.toArray(eventArray);

        // A fresh builder is used for each table so one table's name and where clause cannot leak
        // into another subquery or into the outer builder that joins them.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        // The shared clause passed in, for example softDeleted=0 plus an optional time bound,
        // becomes this subquery's WHERE.
        qb.appendWhere(whereClause);
        // Only the SQL text is built here, with no selection, grouping, order or limit; the caller
        // joins these texts with buildUnionQuery and runs them once.
        return qb.buildQuery(eventArray, null, null, null, null, null, null);
    }

    /**
     * Supplies the helper that both query and update open the database from, looked up with this
     * provider's context on every call.
     */
    private DatabaseHelper getDatabaseHelper() {
        return (DatabaseHelper) DatabaseHelper.getHelper(getContext());
    }

    private void addColumnOrAlias(ArrayList<String> eventArray, String column, String alias) {
    }
}
