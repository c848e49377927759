/*
 * Bundles the parameters for one statistics request. The constructor turns the stats model class
 * into a path under statistics/readings/ and stores the name, dates, type, day count and
 * normalization flag. Only the start and end dates can change after construction, through their
 * setters.
 */
package com.garvelin.serversync;

import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly;

public class StatsServerSyncParams extends NonSsv2SyncParams {
    private static final String SERVER_STATS_BASE_URL = "statistics/readings/";
    private String mName, mStartDate, mEndDate, mType;
    private int mDayCount;
    private boolean mNormalized;

    public StatsServerSyncParams(Class statsClass,
                                 String statisticsName,
                                 String startDate,
                                 String endDate,
                                 String type,
                                 int dayCount,
                                 boolean normalized) {

        // Calls the private class-based overload, not the inherited no-argument getter; a class
        // outside the three known ones leaves mUrl null.
        mUrl = getUrl(statsClass);
        mName = statisticsName;
        mStartDate = startDate;
        mEndDate = endDate;
        mType = type;
        mDayCount = dayCount;
        mNormalized = normalized;
    }

    /**
     * Matches on exact class equality, so a subclass of a stats model falls through to null; for
     * example GKStatsHourly.class yields statistics/readings/hourly.
     */
    private String getUrl(Class statsClass) {
        if (statsClass.equals(GKStatsWeekly.class)) {
            return SERVER_STATS_BASE_URL + "weekly";
        } else if (statsClass.equals(GKStatsHourly.class)) {
            return SERVER_STATS_BASE_URL + "hourly";
        } else if (statsClass.equals(GKStatsOverall.class)) {
            return SERVER_STATS_BASE_URL + "overall";
        } else {
            return null;
        }
    }

    public int getDayCount() {
        return mDayCount;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public String getName() {
        return mName;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getType() {
        return mType;
    }

    public boolean isNormalized() {
        return mNormalized;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }
}
