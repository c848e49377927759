/*
 * Defines the OrmLite table entity for one week of server statistics: weekStart and weekEnd
 * strings plus average, max and min, on top of the inherited guid, dayCount, type and identifier.
 * The data constructor passes the key values to GKStatsObjectFromServer, which builds guid from
 * them, and then copies the week fields from a parsed GKStatsWeeklyGson; the no-arg constructor
 * sets nothing itself.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKStatsWeekly.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKStatsWeekly extends GKStatsObjectFromServer {
    public static final String TABLE_NAME = "gkstatsweekly";

    private static final String WEEK_START_NAME = "weekStart";
    private static final String WEEK_END_NAME = "weekEnd";
    private static final String AVERAGE_NAME = "average";
    private static final String MAX_NAME = "max";
    private static final String MIN_NAME = "min";

    public static final String GK_WEEKLY_STATS_LOCATION = "weekly";

    @DatabaseField(columnName = WEEK_START_NAME)
    public String weekStart;
    @DatabaseField(columnName = WEEK_END_NAME)
    public String weekEnd;
    @DatabaseField(columnName = AVERAGE_NAME)
    public int average;
    @DatabaseField(columnName = MAX_NAME)
    public int max;
    @DatabaseField(columnName = MIN_NAME)
    public int min;

    public static final Parcelable.Creator<GKStatsWeekly> CREATOR = Parcelables.getCreator(GKStatsWeekly.class);

    public GKStatsWeekly(GKStatsWeeklyGson data, int dayCount, String type, int identifier) {
        // guid is computed in the super constructor from dayCount, type and identifier alone, so
        // it is fixed before the week fields are copied and does not depend on them.
        super(dayCount, type, identifier);
        this.weekStart = data.weekStart;
        this.weekEnd = data.weekEnd;
        this.average = data.average;
        this.max = data.max;
        this.min = data.min;
    }

    /**
     * No-arg constructor used by OrmLite and the parcel creators.
     */
    public GKStatsWeekly() {
        super();
    }

    public class GKStatsWeeklyGson extends GKStatsObjectFromServerGson {
        public String weekStart;
        public String weekEnd;
        public int average;
        public int max;
        public int min;
    }
}
