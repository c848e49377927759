/*
 * Holds one low-blood-glucose episode: a time-sorted list of readings plus bitmask answers for
 * symptoms, causes and treatments, with free-text comments, stored in the "hypos" table. The
 * event's timestamp and sync timestamp follow its earliest reading as readings are inserted.
 * removeOutOfScopeReadings later drops readings that fall more than two hours after the first one.
 * The same data moves to and from a nested Gson form for JSON, and the annotations produce a
 * copier and a parceler. The generated copier assigns the readings reference, so a copy and its
 * source share one list.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.models.ReadingTimestampPair;
import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKHypoEvent.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKHypoEvent extends GKEvent {

    public static final String TABLE_NAME = "hypos";
    private static final int HYPO_DURATION_HOURS = 2;
    /**
     * Evaluates to 1000 × 60 × 60 × 2 = 7,200,000 ms, which still fits in int before it is widened
     * to long.
     */
    public static final long HYPO_DURATION_MILLISECONDS = 1000 * 60 * 60 * HYPO_DURATION_HOURS;

    /**
     * Declared Serializable for ORMLite's serialized column, but every method here casts it to
     * ArrayList<ReadingTimestampPair>, so it must always hold that type.
     */
    @DatabaseField(columnName = READINGS_FIELD_NAME, canBeNull = false, dataType = DataType.SERIALIZABLE)
    public Serializable readings;

    /**
     * The three masks are non-null with a column default of 0, meaning no option chosen;
     * constructors also set them to 0L.
     */
    @DatabaseField(columnName = SYMPTOMS_FIELD_NAME, canBeNull = false, defaultValue = "0")
    public Long symptoms;

    @DatabaseField(columnName = CAUSES_FIELD_NAME, canBeNull = false, defaultValue = "0")
    public Long causes;

    @DatabaseField(columnName = TREATMENTS_FIELD_NAME, canBeNull = false, defaultValue = "0")
    public Long treatments;

    @DatabaseField(columnName = SYMPTOMS_COMMENT_FIELD_NAME, canBeNull = true)
    public String symptomsComment;

    @DatabaseField(columnName = CAUSES_COMMENT_FIELD_NAME, canBeNull = true)
    public String causesComment;

    @DatabaseField(columnName = TREATMENTS_COMMENT_FIELD_NAME, canBeNull = true)
    public String treatmentsComment;

    @DatabaseField(columnName = REQUIRED_ASSISTANCE_COMMENT_FIELD_NAME, canBeNull = true)
    public String requiredAssistanceComment;

    @DatabaseField(columnName = JUICE_COMMENT_FIELD_NAME, canBeNull = true)
    public String juiceComment;

    @DatabaseField(columnName = FOOD_COMMENT_FIELD_NAME, canBeNull = true)
    public String foodComment;

    @DatabaseField(columnName = GLUCOSE_TABLET_COMMENT_FIELD_NAME, canBeNull = true)
    public String glucoseTabletComment;

    @DatabaseField(columnName = GLUCOSE_GEL_COMMENT_FIELD_NAME, canBeNull = true)
    public String glucoseGelComment;

    public static final String SYMPTOMS_FIELD_NAME = "symptoms";
    /**
     * Each option owns one bit, so several combine with OR: trembling plus sweating is 0x1 | 0x8 =
     * 0x9.
     */
    public static final Long SYMPTOMS_TREMBLING = 0x0000000000000001L;
    public static final Long SYMPTOMS_NERVOUS = 0x0000000000000002L;
    public static final Long SYMPTOMS_HEART_POUNDING = 0x0000000000000004L;
    public static final Long SYMPTOMS_SWEATING = 0x0000000000000008L;
    public static final Long SYMPTOMS_FATIGUE = 0x0000000000000010L;
    public static final Long SYMPTOMS_UNUSUAL_HUNGER = 0x0000000000000020L;
    public static final Long SYMPTOMS_DISCOMFORT_IN_LEGS = 0x0000000000000040L;
    public static final Long SYMPTOMS_FEELING_COLD = 0x0000000000000080L;
    public static final Long SYMPTOMS_NUMB_LIPS = 0x0000000000000100L;
    public static final Long SYMPTOMS_DEPRESSED = 0x0000000000000200L;
    public static final Long SYMPTOMS_HARD_TO_FOCUS = 0x0000000000000400L;
    public static final Long SYMPTOMS_LIGHT_HEADED = 0x0000000000000800L;
    public static final Long SYMPTOMS_BLURRED_VISION = 0x0000000000001000L;
    public static final Long SYMPTOMS_HEADACHE = 0x0000000000002000L;
    public static final Long SYMPTOMS_QUEASY_STOMACH = 0x0000000000004000L;
    public static final Long SYMPTOMS_SLURRED_SPEECH = 0x0000000000008000L;
    public static final Long SYMPTOMS_DIFFICULTY_WALKING = 0x0000000000010000L;
    public static final Long SYMPTOMS_DIFFICULTY_DRIVING = 0x0000000000020000L;
    public static final Long SYMPTOMS_NONE = 0x0000000000040000L;
    public static final Long SYMPTOMS_OTHER = 0x0000000000080000L;

    public static final String CAUSES_FIELD_NAME = "causes";
    /**
     * Causes reuse the symptom bit values; a bit means something only together with the column it
     * is stored in.
     */
    public static final Long CAUSES_EXCESS_INSULIN = SYMPTOMS_TREMBLING;
    public static final Long CAUSES_EXCESS_MEDICATION = SYMPTOMS_NERVOUS;
    public static final Long CAUSES_EXERCISE = SYMPTOMS_HEART_POUNDING;
    public static final Long CAUSES_DELAYED_MEAL = SYMPTOMS_SWEATING;
    public static final Long CAUSES_INCORRECT_CARB_CALC = SYMPTOMS_FATIGUE;
    public static final Long CAUSES_SCHEDULE_CHANGE = SYMPTOMS_UNUSUAL_HUNGER;
    public static final Long CAUSES_ALCOHOL = SYMPTOMS_DISCOMFORT_IN_LEGS;
    public static final Long CAUSES_DONT_KNOW = SYMPTOMS_FEELING_COLD;
    public static final Long CAUSES_OTHER = SYMPTOMS_NUMB_LIPS;

    public static final String TREATMENTS_FIELD_NAME = "treatments";
    /**
     * Treatments reuse the same bits again; emergency room takes 0x200, the tenth bit.
     */
    public static final Long TREATMENTS_JUICE = CAUSES_EXCESS_INSULIN;
    public static final Long TREATMENTS_FOOD = CAUSES_EXCESS_MEDICATION;
    public static final Long TREATMENTS_GLUCOSE_TABLET = CAUSES_EXERCISE;
    public static final Long TREATMENTS_GLUCOSE_GEL = CAUSES_DELAYED_MEAL;
    public static final Long TREATMENTS_NONE = CAUSES_INCORRECT_CARB_CALC;
    public static final Long TREATMENTS_OTHER = CAUSES_SCHEDULE_CHANGE;
    public static final Long TREATMENTS_REQUIRED_ASSISTANCE = CAUSES_ALCOHOL;
    public static final Long TREATMENTS_GLUCAGON_INJECTION = CAUSES_DONT_KNOW;
    public static final Long TREATMENTS_EMT_ASSISTANCE = CAUSES_OTHER;
    public static final Long TREATMENTS_EMERGENCY_ROOM = SYMPTOMS_DEPRESSED;

    public static final String READINGS_FIELD_NAME = "readings";

    public static final String TREATMENTS_COMMENT_FIELD_NAME = "treatmentsComment";
    public static final String REQUIRED_ASSISTANCE_COMMENT_FIELD_NAME = "requiredAssistanceComment";
    public static final String JUICE_COMMENT_FIELD_NAME = "juiceComment";
    public static final String FOOD_COMMENT_FIELD_NAME = "foodComment";
    public static final String GLUCOSE_TABLET_COMMENT_FIELD_NAME = "glucoseTabletComment";
    public static final String GLUCOSE_GEL_COMMENT_FIELD_NAME = "glucoseGelComment";
    public static final String SYMPTOMS_COMMENT_FIELD_NAME = "symptomsComment";
    public static final String CAUSES_COMMENT_FIELD_NAME = "causesComment";


    /**
     * Starts with no readings, the current GMT time and all three surveys empty.
     */
    public GKHypoEvent() {
        readings = new ArrayList<ReadingTimestampPair>();
        timestampGMT = DateUtil.getNowGMT();
        symptoms = causes = treatments = 0L;
    }

    /**
     * After the insert, the event timestamp is set to the reading's own timestamp, whatever
     * insertReading chose.
     */
    public GKHypoEvent(GKReadingEntry singleReading) {
        readings = new ArrayList<ReadingTimestampPair>();

        insertReading(singleReading);

        timestampGMT = singleReading.getTimestamp();
        symptoms = causes = treatments = 0L;
    }

    /**
     * Base fields come from the superclass first; then each Gson reading is converted back into a
     * ReadingTimestampPair.
     */
    public GKHypoEvent(com.garvelin.data.gkmodels.GKHypoEvent.GKHypoEventGson gsonObject) {
        super.fromGson(gsonObject);

        ArrayList<ReadingTimestampPair> readings = new ArrayList<>();
        for (ReadingTimestampPair.ReadingTimestampPairGson gson : gsonObject.readings) {
            ReadingTimestampPair pair = new ReadingTimestampPair(gson);
            readings.add(pair);
        }
        this.readings = readings;

        symptoms = gsonObject.symptoms;
        causes = gsonObject.causes;
        treatments = gsonObject.treatments;

        symptomsComment = gsonObject.symptomsComment;
        causesComment = gsonObject.causesComment;
        treatmentsComment = gsonObject.treatmentsComment;

        requiredAssistanceComment = gsonObject.requiredAssistanceComment;

        juiceComment = gsonObject.juiceComment;
        foodComment = gsonObject.foodComment;

        glucoseTabletComment = gsonObject.glucoseTabletComment;
        glucoseGelComment = gsonObject.glucoseGelComment;
    }

    /**
     * Returns the glucose value of the reading at index 0, the earliest after sorting; on an empty
     * list ArrayList.get throws.
     */
    public Integer getBGValue() {
        ArrayList<ReadingTimestampPair> readings = getReadings();
        return readings.get(0).bg;
    }

    public int getReadingsCount() {
        return getReadings().size();
    }

    /**
     * Wraps the entry as a pair and passes on the entry's sync timestamp, which is kept only if
     * this reading becomes the earliest.
     */
    public void insertReading(GKReadingEntry singleReading) {
        ReadingTimestampPair pair = new ReadingTimestampPair(singleReading);
        insertReading(pair, singleReading.getSyncTimestamp());
    }

    /**
     * Removes the first pair that is equal to the argument; timestampGMT and syncTimestamp stay
     * unchanged even if the earliest reading is removed.
     */
    public void removeReading(ReadingTimestampPair pair) {
        ArrayList<ReadingTimestampPair> readings = (ArrayList<ReadingTimestampPair>)this.readings;
        readings.remove(pair);
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter this event.
     */
    public ArrayList<ReadingTimestampPair> getReadings() {
        return (ArrayList<ReadingTimestampPair>)readings;
    }

    /**
     * Counts as filled once each mask has any bit set, including the NONE and DONT_KNOW options;
     * for example symptoms = SYMPTOMS_NONE (0x40000) counts as answered.
     */
    public boolean isSurveyFilled() {
        return (treatments != 0) && (symptoms != 0) && (causes != 0);
    }

    /**
     * The event timestamp is updated before the duplicate check, so even an already-present pair
     * can move timestampGMT and syncTimestamp earlier.
     */
    private void insertReading(ReadingTimestampPair pair, String pairSyncTimestamp) {
        ArrayList<ReadingTimestampPair> readings = (ArrayList<ReadingTimestampPair>)this.readings;

        Date pairTimestamp = DateUtil.makeDate(pair.timestampGMT);
        if (timestampGMT == null || pairTimestamp.before(timestampGMT)) {
            timestampGMT = pairTimestamp;
            syncTimestamp = pairSyncTimestamp;
        }

        // Duplicates, as judged by the pair's equals, are not added twice.
        if (!readings.contains(pair)) {
            readings.add(pair);

            // Re-sorting after each add keeps index 0 as the reading that removeOutOfScopeReadings
            // and getBGValue treat as first.
            Collections.sort(readings, ReadingTimestampPair.READING_TIMESTAMP_COMPARATOR);
        }
    }

    /**
     * Remove all readings from the hypo event which do not fall within the valid timestamp
     * range for the hypo event. The method returns the removed readings in a list sorted chronologically.
     *
     * @return list of removed readings
     */
    public ArrayList<ReadingTimestampPair> removeOutOfScopeReadings() {
        ArrayList<ReadingTimestampPair> readings = (ArrayList<ReadingTimestampPair>)this.readings;
        ArrayList<ReadingTimestampPair> removedReadings = new ArrayList<>();

        if (readings.isEmpty()) {
            return removedReadings;
        }

        // Relies on the sort kept by insertReading to make index 0 the earliest reading.
        Long earliestTimestamp = readings.get(0).timestampGMT;

        // The window is inclusive: with a first reading at 0 ms, a reading at 7,200,000 stays and
        // one at 7,200,001 is removed.
        Long lastValidTimestamp = earliestTimestamp + HYPO_DURATION_MILLISECONDS;
        // Walking backwards lets readings.remove(i) run without shifting entries not yet visited,
        // and inserting each removed pair at index 0 keeps the returned list in ascending order.
        for (int i = readings.size() - 1; i >= 0; i--) {
            ReadingTimestampPair pair = readings.get(i);
            if (pair.timestampGMT > lastValidTimestamp) {
                removedReadings.add(0, pair);
                readings.remove(i);
            }
        }

        return removedReadings;
    }

    /**
     * Compares all eight comment strings pairwise through objectsEqual.
     */
    private boolean commentsAreEqual(GKHypoEvent otherHypo) {
        return objectsEqual(symptomsComment, otherHypo.symptomsComment) &&
                objectsEqual(causesComment, otherHypo.causesComment) &&
                objectsEqual(treatmentsComment, otherHypo.treatmentsComment) &&
                objectsEqual(requiredAssistanceComment, otherHypo.requiredAssistanceComment) &&
                objectsEqual(juiceComment, otherHypo.juiceComment) &&
                objectsEqual(foodComment, otherHypo.foodComment) &&
                objectsEqual(glucoseTabletComment, otherHypo.glucoseTabletComment) &&
                objectsEqual(glucoseGelComment, otherHypo.glucoseGelComment);
    }

    /**
     * Equality covers the timestamp, the readings list element by element, the three masks and the
     * comments; guid, updatedAt and the other sync fields are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof GKHypoEvent) {
            GKHypoEvent otherHypo = (GKHypoEvent)o;
            ArrayList<ReadingTimestampPair> readings = getReadings();
            ArrayList<ReadingTimestampPair> otherReadings = otherHypo.getReadings();
            boolean commentsAreEqual = commentsAreEqual(otherHypo);
            return  timestampGMT.equals(otherHypo.timestampGMT) &&
                    readings.equals(otherReadings) &&
                    symptoms.equals(otherHypo.symptoms) &&
                    causes.equals(otherHypo.causes) &&
                    treatments.equals(otherHypo.treatments) &&
                    commentsAreEqual;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Orders events by ascending timestampGMT.
     */
    public static final Comparator<GKHypoEvent> HYPO_DATE_COMPARATOR = new HypoDateComparator();

    private static class HypoDateComparator implements Comparator<GKHypoEvent> {
        public int compare(GKHypoEvent hypo1, GKHypoEvent hypo2) {
            return hypo1.timestampGMT.compareTo(hypo2.timestampGMT);
        }
    }

    /**
     * Clears the general treatments comment and each comment that belongs to a single treatment
     * option; the masks are left as they are.
     */
    public void clearTreatmentsComments() {
        this.juiceComment = null;
        this.foodComment = null;
        this.glucoseTabletComment = null;
        this.glucoseGelComment = null;
        this.treatmentsComment = null;
        this.requiredAssistanceComment = null;
    }

    public void clearCausesComments() {
        this.causesComment = null;
    }

    public void clearSymptomsComments() {
        this.symptomsComment = null;
    }

    @Override
    public GKHypoEventGson toGson(Context context) {
        GKHypoEventGson placeholder = new GKHypoEventGson();
        return getGsonFields(context, placeholder);
    }

    /**
     * The base fields are filled first and syncTimestamp is then set to null, so the Gson form
     * never carries it.
     */
    private GKHypoEventGson getGsonFields(Context context, GKHypoEventGson placeholder) {
        super.getGsonFields(placeholder);
        placeholder.syncTimestamp = null;

        placeholder.readings = new ArrayList<>();
        for (ReadingTimestampPair readingPair : getReadings()) {
            placeholder.readings.add(readingPair.toGson());
        }
        placeholder.symptoms = symptoms;
        placeholder.causes = causes;
        placeholder.treatments = treatments;
        placeholder.symptomsComment = symptomsComment;
        placeholder.causesComment = causesComment;
        placeholder.treatmentsComment = treatmentsComment;
        placeholder.requiredAssistanceComment = requiredAssistanceComment;
        placeholder.juiceComment = juiceComment;
        placeholder.foodComment = foodComment;
        placeholder.glucoseTabletComment = glucoseTabletComment;
        placeholder.glucoseGelComment = glucoseGelComment;

        return placeholder;
    }

    /**
     * Builds the same Gson form as toGson and turns it into a JSON tree with a fresh Gson
     * instance.
     */
    @Override
    public JsonElement getJsonElement(Context context) {
        Gson gson = new Gson();
        GKHypoEventGson gsonEvent = getGsonFields(context, new GKHypoEventGson());
        return gson.toJsonTree(gsonEvent, GKHypoEventGson.class);
    }

    /**
     * An inner, non-static class, so creating one needs an enclosing GKHypoEvent instance.
     */
    public class GKHypoEventGson extends GKEventGson implements Gsonable<GKHypoEvent> {
        @SerializedName("readings") public ArrayList<ReadingTimestampPair.ReadingTimestampPairGson> readings;
        @SerializedName("symptoms") public Long symptoms;
        @SerializedName("causes") public Long causes;
        @SerializedName("treatments") public Long treatments;
        @SerializedName("symptomsComment") public String symptomsComment;
        @SerializedName("causesComment") public String causesComment;
        @SerializedName("treatmentsComment") public String treatmentsComment;
        @SerializedName("requiredAssistanceComment") public String requiredAssistanceComment;
        @SerializedName("juiceComment") public String juiceComment;
        @SerializedName("foodComment") public String foodComment;
        @SerializedName("glucoseTabletComment") public String glucoseTabletComment;
        @SerializedName("glucoseGelComment") public String glucoseGelComment;
    }

    /**
     * Android finds a Parcelable's static field named CREATOR when unparcelling; here it comes
     * from the EasyParcel helper for this class.
     */
    public static final Parcelable.Creator<GKHypoEvent> CREATOR = Parcelables.getCreator(GKHypoEvent.class);
}
