/*
 * Declares the OrmLite table gkstatsoverall, whose columns are the statistics fields inherited
 * from GKHourlyMonthlyOverallStats; the data constructor forwards the parsed server data and the
 * key values to that superclass.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcelable;

import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKStatsOverall.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKStatsOverall extends GKHourlyMonthlyOverallStats {
    public static final String TABLE_NAME = "gkstatsoverall";

    public static final String GK_OVERALL_STATS_LOCATION = "overall";

    public static final Parcelable.Creator<GKStatsOverall> CREATOR = Parcelables.getCreator(GKStatsOverall.class);

    public GKStatsOverall(GKStatsOverallGson data, int dayCount, String type, int identifier) {
        super(data, dayCount, type, identifier);
    }

    /**
     * No-arg constructor used by OrmLite and the parcel creators.
     */
    public GKStatsOverall() {
        super();
    }

    /**
     * Server-response shape; it adds no fields to GKHourlyMonthlyOverallStatsGson.
     */
    public class GKStatsOverallGson extends GKHourlyMonthlyOverallStatsGson {
    }
}
