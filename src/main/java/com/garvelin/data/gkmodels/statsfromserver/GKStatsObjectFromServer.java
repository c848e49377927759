package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
abstract public class GKStatsObjectFromServer extends GKNonSsv2Object {
    public static final String TYPE_EGV = "egv";
    public static final String TYPE_BG = "bg";

    public static final String FIELD_GUID = "guid";
    public static final String FIELD_DAYCOUNT = "dayCount";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_IDENTIFIER = "identifier";

    public static final String GK_STATS_FROM_SERVER_LOCATION = "statistics/readings/";

    public static final int DAY_COUNT_365 = 365; // last 12 months
    public static final int DAY_COUNT_90 = 90; // last 3 months

    public static final Parcelable.Creator<GKStatsObjectFromServer> CREATOR = Parcelables.getCreator(GKStatsObjectFromServer.class);

    /**
     * guid is the primary key column, so equal guids refer to the same row.
     */
    @DatabaseField(columnName = FIELD_GUID, id = true)
    public String guid;

    @DatabaseField(columnName = FIELD_DAYCOUNT)
    public int dayCount;
    @DatabaseField(columnName = FIELD_TYPE)
    public String type;
    @DatabaseField(columnName = FIELD_IDENTIFIER)
    public int identifier;

    public GKStatsObjectFromServer(int dayCount, String type, int identifier) {
        this.dayCount = dayCount;
        this.type = type;
        this.identifier = identifier;
        // This has to run after the three assignments above, because getGuid reads them.
        guid = getGuid();
    }

    /**
     * No-arg constructor used by OrmLite and the parcel creators.
     */
    public GKStatsObjectFromServer() {
        super();
    }

    /**
     * Joins the runtime class name, type, dayCount and identifier. For example, GKStatsWeekly with
     * "bg", 90 and 7 gives "com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly_bg_90_7". The
     * same class and inputs always yield the same guid.
     */
    public String getGuid() {
        return getClass().getName() + "_" + type + "_" + dayCount + "_" + identifier;
    }

    public static abstract class GKStatsObjectFromServerGson extends GKNonSsv2ObjectGson {
    }
}
