/*
 * Groups glucose readings into hypo events: every event not soft-deleted is loaded in timestamp
 * order, then each reading flagged for detection joins the first event whose timestamp lies within
 * two hours of it, or starts a new event. The in-memory event list is shared by all calls and kept
 * sorted, so later readings can join events created by earlier ones. Every event touched is
 * gathered in HypoDetectionResult.modifiedHypos, new ones also in newHypos; nothing is written
 * back here. Readings pushed out of an event whose start moved earlier are fed back through the
 * same placement.
 */
package com.garvelin.devicesync.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKHypoEvent;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.data.models.ReadingTimestampPair;
import com.garvelin.util.DateUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HypoDetectionUtility {

    private static List<GKHypoEvent> getAllHypos(GarvelinDatabaseHelper databaseHelper) throws SQLException {
        // Ascending order lets the placement loop skip events that end before a reading and stop
        // at the first one that starts after it.
        return databaseHelper.getHypoDao().queryBuilder().orderBy("timestamp", true).
                where().eq("softDeleted", false).query();
    }

    /**
     * If loading the events throws SQLException, the trace is printed and an empty result is
     * returned; readings are placed in list order, and that order decides which event each one
     * joins.
     */
    public static HypoDetectionResult performHypoDetection(Context context, List<? extends GKReadingEntry> readings) {
        GarvelinDatabaseHelper databaseHelper = DatabaseHelper.getHelper(context);

        HypoDetectionResult hypoDetectionBuilder = new HypoDetectionResult(new ArrayList<>(),new ArrayList<>());

        try {
            List<GKHypoEvent> hypos = getAllHypos(databaseHelper);
            for (int readingCounter = 0; readingCounter < readings.size(); readingCounter++) {
                GKReadingEntry reading = readings.get(readingCounter);
                performHypoDetection(context, hypos, hypoDetectionBuilder, reading);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return hypoDetectionBuilder;
    }

    /**
     * Readings without isUsedInHypoDetection are ignored. Example: an event at 10:00 accepts
     * readings from 08:00 to 12:00; a reading at 13:00 skips it, while one at 07:30 that reaches
     * it first gets a new event.
     */
    private static void performHypoDetection(Context context, List<GKHypoEvent> hypos, HypoDetectionResult hypoDetectionBuilder, GKReadingEntry reading) {
        if (reading.isUsedInHypoDetection()) {
            //If reading belong to existent hypo
            boolean belongsToHypo = false;
            //iterating thru already existent hypo to check if reading can belong to it
            //without this we wont be creating new hypos from modified reading
            for (GKHypoEvent hypo : hypos) {
                // 2 * 60 * 60 * 1000L is two hours in milliseconds; a reading exactly on the
                // window edge compares as 0 and is not skipped.
                int comparedToAfter = reading.getTimestamp().compareTo(DateUtil.getDateOffset(hypo.timestampGMT, 2 * 60 * 60 * 1000L));
                if (comparedToAfter == 1) {
                    //if trying to insert after hypo timerange continue looking further

                    continue;
                }
                int comparedToBefore = reading.getTimestamp().compareTo(DateUtil.getDateOffset(hypo.timestampGMT, -2 * 60 * 60 * 1000L));
                if (comparedToBefore == -1) {
                    //if trying to insert before hypo timeframe - stop looking and create a new hypo
                    createNewHypoEvent(context, hypos, hypoDetectionBuilder, reading);
                    return;
                }
                //found direct plug point to insert into hypo
                belongsToHypo = true;
                int comparedLessGrid = reading.getTimestamp().compareTo(hypo.timestampGMT);
                // A reading earlier than the event's timestamp moves its start back; readings then
                // out of range are removed, rebuilt as GKReading with only timestamp and bg, and
                // placed again recursively.
                if (comparedLessGrid < 0) {
                    //we are inserting main grid which will change hypo start
                    //which might push out other readings
                    int indexOfHypoInModifiedList = findIndexOfHypoInModifiedList(hypoDetectionBuilder.modifiedHypos, hypo);
                    hypo.insertReading(reading);
                    addHypoToModifiedList(hypoDetectionBuilder.modifiedHypos, hypo, indexOfHypoInModifiedList);
                    List<ReadingTimestampPair> pairs = hypo.removeOutOfScopeReadings();
                    for (ReadingTimestampPair pair : pairs) {
                        GKReading gkReadingPairBack = new GKReading();
                        gkReadingPairBack.timestampGMT = DateUtil.makeDate(pair.timestampGMT);
                        gkReadingPairBack.bg = pair.bg;
                        performHypoDetection(context, hypos, hypoDetectionBuilder, gkReadingPairBack);
                    }
                    // Breaking here means each reading joins at most one event.
                    break;
                } else {
                    int indexOfHypoInModifiedList = findIndexOfHypoInModifiedList(hypoDetectionBuilder.modifiedHypos, hypo);
                    hypo.insertReading(reading);
                    addHypoToModifiedList(hypoDetectionBuilder.modifiedHypos, hypo, indexOfHypoInModifiedList);
                    break;
                }

            }
            //we checked and there is no hypo to which this reading belongs
            if (!belongsToHypo) {
                createNewHypoEvent(context, hypos, hypoDetectionBuilder, reading);
            }
        }
    }

    /**
     * Replacing in place keeps an event listed once even when several readings touch it.
     */
    private static void addHypoToModifiedList(List<GKHypoEvent> modifiedHypos, GKHypoEvent hypo, int indexOfHypoInModifiedList) {
        if (indexOfHypoInModifiedList < 0) {
            modifiedHypos.add(hypo);
        }else {
            modifiedHypos.set(indexOfHypoInModifiedList, hypo);
        }
    }

    /**
     * Re-sorting keeps the shared list in date order so the placement loop's early stop stays
     * valid for later readings.
     */
    private static void createNewHypoEvent(Context context, List<GKHypoEvent> hypos, HypoDetectionResult hypoDetectionBuilder, GKReadingEntry reading) {
        GKHypoEvent newHypo = new GKHypoEvent(reading);
        hypos.add(newHypo);
        Collections.sort(hypos, GKHypoEvent.HYPO_DATE_COMPARATOR);
        hypoDetectionBuilder.newHypos.add(newHypo);
        hypoDetectionBuilder.modifiedHypos.add(newHypo);
    }

    /**
     * Events are matched by equal timestampGMT, not by identity, so two events sharing a timestamp
     * share one slot.
     */
    private static int findIndexOfHypoInModifiedList(List<GKHypoEvent> modifiedHypos, GKHypoEvent hypo) {
        for (int i =0; i < modifiedHypos.size(); i++) {
            if (modifiedHypos.get(i).timestampGMT.equals(hypo.timestampGMT)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * The Parcel constructor must read the lists in the order writeToParcel writes them:
     * modifiedHypos, then newHypos.
     */
    public static class HypoDetectionResult implements Parcelable{
        public final List<GKHypoEvent> modifiedHypos;
        public final List<GKHypoEvent> newHypos;

        public HypoDetectionResult(List<GKHypoEvent> modifiedHypos, List<GKHypoEvent> newHypos) {
            this.modifiedHypos = modifiedHypos;
            this.newHypos = newHypos;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(modifiedHypos);
            dest.writeTypedList(newHypos);
        }

        public HypoDetectionResult(Parcel in) {
            modifiedHypos = new ArrayList<>();
            in.readTypedList(modifiedHypos, GKHypoEvent.CREATOR);
            newHypos = new ArrayList<>();
            in.readTypedList(newHypos, GKHypoEvent.CREATOR);
        }

        public static final Parcelable.Creator<HypoDetectionResult> CREATOR = new Parcelable.Creator<HypoDetectionResult>() {
            public HypoDetectionResult createFromParcel(Parcel parcel) {
                return new HypoDetectionResult(parcel);
            }
            public HypoDetectionResult[] newArray(int size) {
                return new HypoDetectionResult[size];
            }
        };
    }

}
