/*
 * Models a reminder card kept in the adherence_cards table through ORMLite and exchanged as JSON
 * through Gson. Incoming JSON is parsed into the nested GKAdherenceCardGson holder and copied onto
 * the card by fromGson; outgoing JSON takes the reverse path through toGson and getJsonElement.
 * The card type travels in JSON as the string from AdherenceCardType.toString, while the database
 * stores it as the enum's ordinal. The two alarm fields are ISO-8601 strings that isActive and
 * isScheduledForFuture parse on every call.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.meds.GKMedicationReference;
import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKAdherenceCard.TABLE_NAME)
@EasyParcel
@EasyCopy
public class GKAdherenceCard extends GKObject {
    private static final String ORIGINAL_ALARM_FIELD_NAME = "original_alarm";
    private static final String SCHEDULED_ALARM_FIELD_NAME = "scheduled_alarm";
    /**
     * The annotations for text, medication_type, name and quantity spell these same column names
     * as literals rather than using the constants, so renaming one of those columns means changing
     * both places.
     */
    private static final String MED_TYPE_FIELD_NAME = "medication_type";
    private static final String QUANTITY_FIELD_NAME = "quantity";
    private static final String TEXT_FIELD_NAME = "text";
    public static final int SNOOZE_TIME_MINUTES = 15;
    public static final String TABLE_NAME = "adherence_cards";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String NAME_FIELD_NAME = "name";
    public static final String REMINDER_GUID_FIELD_NAME = "reminder_guid";
    public static final String MEDICATION_GUID_FIELD_NAME = "medicationGuid";
    public static final String MEDICATION_REFERENCE_FIELD_NAME = "medicationReference";



    @DatabaseField(columnName = REMINDER_GUID_FIELD_NAME, canBeNull = false)
    public String reminderGuid;

    /**
     * Type of this adherence card
     */
    @DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false, dataType = DataType.ENUM_INTEGER)
    public AdherenceCardType type;

    @DatabaseField(columnName = "text", canBeNull = true)
    public String text;

    /**
     * Medication type, if this card is linked to a medication
     */
    @DatabaseField(columnName = "medication_type", canBeNull = true)
    public String medicationType;

    /**
     * Name of the card, if this card is linked to a medication
     */
    @DatabaseField(columnName = "name", canBeNull = true)
    public String name;

    /**
     * medicationGuid of the medication this card is linked to
     */
    @DatabaseField(columnName = MEDICATION_GUID_FIELD_NAME)
    public String medicationGuid;

    /**
     * Loaded from its foreign row whenever the card is read, because foreignAutoRefresh is set;
     * fromGson and toGson leave it alone and carry only medicationGuid.
     */
    @DatabaseField(columnName = MEDICATION_REFERENCE_FIELD_NAME, canBeNull = true, foreign = true, foreignAutoRefresh = true)
    public GKMedicationReference medicationReference;

    /**
     * Quantity to be taken when this card is acted on
     */
    @DatabaseField(columnName = "quantity", canBeNull = true)
    public Float quantity;

    /**
     * Alarm time that originally caused this card to be displayed
     */
    @DatabaseField(columnName = ORIGINAL_ALARM_FIELD_NAME, canBeNull = false)
    public String originalAlarm;

    /**
     * The scheduled time for this card to appear; will differ from originalAlarm when snoozed
     */
    @DatabaseField(columnName = SCHEDULED_ALARM_FIELD_NAME, canBeNull = false)
    public String scheduledAlarm;

    /**
     * Stored as not-null with a database default of false, and fromGson maps a missing JSON value
     * to false as well.
     */
    @DatabaseField(columnName = "manuallyEnteredText", canBeNull = false, defaultValue = "false")
    public boolean manuallyEnteredText;

    public static final Parcelable.Creator<GKAdherenceCard> CREATOR = Parcelables.getCreator(GKAdherenceCard.class);

    /**
     * Stamps syncTimestamp with the current time as an ISO-8601 GMT string. The Gson-holder
     * constructor reaches this through this(), and the parcel creator calls it before the parcel
     * contents are read in.
     */
    public GKAdherenceCard() {
        syncTimestamp = DateUtil.formatDateAsISO8601GmtString(new Date());
    }

    /**
     * Copies the base fields, then each card field, from the holder. Any key absent from the JSON
     * arrives as null and overwrites whatever the card held before.
     */
    private void fromGson(GKAdherenceCardGson gkAdherenceCard) {
        super.fromGson(gkAdherenceCard);
        reminderGuid = gkAdherenceCard.reminderGuid;

        // Matches the JSON string against each constant's toString, so "AdherenceCardInsulin"
        // selects INSULIN and "Mids::AdherenceCardInjectLai" selects MIDS_INJECT_LAI. An unknown
        // or null string matches nothing and leaves type unchanged, which is null for a new card.
        for (AdherenceCardType type : AdherenceCardType.values()) {
            if (type.toString().equals(gkAdherenceCard.type)) {
                this.type = type;
                break;
            }
        }
        text = gkAdherenceCard.text;
        medicationType = gkAdherenceCard.medicationType;
        name = gkAdherenceCard.name;
        medicationGuid = gkAdherenceCard.medicationGuid;
        quantity = gkAdherenceCard.quantity;
        originalAlarm = gkAdherenceCard.originalAlarm;
        scheduledAlarm = gkAdherenceCard.scheduledAlarm;
        manuallyEnteredText = gkAdherenceCard.manuallyEnteredText != null ? gkAdherenceCard.manuallyEnteredText.booleanValue() : false;
    }

    /**
     * The database column stores each constant's ordinal, so adding or reordering constants
     * anywhere but at the end changes what already-stored integers mean.
     */
    public enum AdherenceCardType {
        MEDICATION,
        INSULIN,
        TEST,
        OTHER,
        MIDS_CHECK_FASTING_BG,
        MIDS_INJECT_LAI;

        /**
         * Builds the JSON name. The four plain types append a suffix to "AdherenceCard", giving
         * for example "AdherenceCardTest", while the two Mids types return their own full names.
         */
        @Override
        public String toString() {
            final String baseType = "AdherenceCard";
            switch (this) {
                case MEDICATION:
                    return baseType + "Medication";
                case TEST:
                    return baseType + "Test";
                case INSULIN:
                    return baseType + "Insulin";
                case OTHER:
                    return baseType + "Other";
                case MIDS_CHECK_FASTING_BG:
                    return "Mids::AdherenceCardCheckFastingBg";
                case MIDS_INJECT_LAI:
                    return "Mids::AdherenceCardInjectLai";
                default:
                    return "";
            }
        }

        /**
         * MIDS_INJECT_LAI returns true here and from isMids as well.
         */
        public boolean isInsulin() {
            return this == INSULIN || this == MIDS_INJECT_LAI;
        }

        public boolean isMids() {
            return this == MIDS_CHECK_FASTING_BG || this == MIDS_INJECT_LAI;
        }
    }

    public String getAlarmTimesString() {
        return "Original: " + originalAlarm + ", scheduled: " + scheduledAlarm;
    }


    /**
     * Converts through toGson, so the same null rules apply, and then lets Gson build the JSON
     * tree from the holder class.
     */
    @Override
    public JsonElement getJsonElement(Context context) {
        GKAdherenceCardGson gson = toGson(context);
        Gson serializer = new Gson();
        return serializer.toJsonTree(gson, GKAdherenceCardGson.class);
    }

    /**
     * Active from scheduledAlarm up to the end point that DateUtil.getDateOneDayInFutureForDate
     * derives from originalAlarm, with both ends included. A snooze moves scheduledAlarm later but
     * leaves that end point fixed, so snoozing does not extend how long the card stays active.
     */
    public boolean isActive() {
        Date scheduleDate = DateUtil.parseDateFromISO8601String(scheduledAlarm);
        Date expirationDate = DateUtil.getDateOneDayInFutureForDate(DateUtil.parseDateFromISO8601String(originalAlarm));

        Date now = new Date();
        return !now.before(scheduleDate) && !now.after(expirationDate);
    }

    /**
     * True only when scheduledAlarm lies strictly after the current moment; a card scheduled for
     * exactly now is not counted as future.
     */
    public boolean isScheduledForFuture() {
        Date scheduleDate = DateUtil.parseDateFromISO8601String(scheduledAlarm);
        return scheduleDate.after(new Date());
    }

    @Override
    public GKAdherenceCardGson toGson(Context context) {
        GKAdherenceCardGson gkAdherenceCardGson = new GKAdherenceCardGson();
        getGsonFields(gkAdherenceCardGson);
        // Sets the sync timestamp to null after the base fields are copied, so it is left out of
        // the output, since Gson skips null fields by default.
        gkAdherenceCardGson.syncTimestamp = null;
        gkAdherenceCardGson.reminderGuid = reminderGuid;
        if (type != null) {
            // The empty-string fallback of toString becomes null, so an unmatched type is omitted
            // from the JSON instead of being sent as an empty string; a null type is omitted too.
            gkAdherenceCardGson.type = type.toString().isEmpty() ? null : type.toString();
        }
        gkAdherenceCardGson.text = text;
        gkAdherenceCardGson.medicationType = medicationType;
        gkAdherenceCardGson.name = name;
        gkAdherenceCardGson.medicationGuid = medicationGuid;
        gkAdherenceCardGson.quantity = quantity;
        gkAdherenceCardGson.originalAlarm = originalAlarm;
        gkAdherenceCardGson.scheduledAlarm = scheduledAlarm;
        // TEST cards send no manuallyEnteredText at all, while every other type sends true or
        // false.
        gkAdherenceCardGson.manuallyEnteredText = type == AdherenceCardType.TEST ? null : Boolean.valueOf(manuallyEnteredText);

        return gkAdherenceCardGson;
    }

    /**
     * Lets the base class read its own fields from the object, then parses the same object again
     * into the card holder and copies it through fromGson.
     */
    public GKAdherenceCard(JsonObject jsonObject) {
        super(jsonObject);
        Gson gson = new Gson();
        GKAdherenceCardGson gkAdherenceCardGson = gson.fromJson(jsonObject, GKAdherenceCardGson.class);
        fromGson(gkAdherenceCardGson);
    }

    public GKAdherenceCard(GKAdherenceCardGson gkAdherenceCard) {
        this();
        fromGson(gkAdherenceCard);
    }

    /**
     * Field names match the JSON keys given in each SerializedName annotation.
     */
    public static class GKAdherenceCardGson extends GKObject.GKObjectGson {
        @SerializedName(value = "reminderGuid")
        public String reminderGuid;
        @SerializedName(value = "type")
        public String type;
        @SerializedName(value = "text")
        public String text;
        @SerializedName(value = "medicationType")
        public String medicationType;
        @SerializedName(value = "name")
        public String name;
        @SerializedName(value = "medicationGuid")
        public String medicationGuid;
        @SerializedName(value = "quantity")
        public Float quantity;
        @SerializedName(value = "originalAlarm")
        public String originalAlarm;
        @SerializedName(value = "scheduledAlarm")
        public String scheduledAlarm;
        @SerializedName(value = "state")
        public Integer state;
        @SerializedName(value = "manuallyEnteredText")
        public Boolean manuallyEnteredText;
    }

    /**
     * Nulls the medication content but keeps the ids, type, alarms, manuallyEnteredText and
     * medicationReference.
     */
    public void clearDataFields() {
        text = null;
        medicationType = null;
        name = null;
        medicationGuid = null;
        quantity = null;
    }

    /**
     * Returns only the guid, so converting the card to a string shows its id alone.
     */
    @Override
    public String toString() {
        return guid;
    }
}
