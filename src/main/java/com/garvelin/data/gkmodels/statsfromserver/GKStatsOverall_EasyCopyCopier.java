/*
 * Copies each field of GKStatsOverall, both the identity fields and all the statistics, from one
 * instance onto another by direct assignment, so the strings and the boxed averages end up shared
 * by reference.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKStatsOverall_EasyCopyCopier implements Copier<GKStatsOverall> {
    @Override
    public void copy(GKStatsOverall from, GKStatsOverall to) {
        to.guid = from.guid;
        to.dayCount = from.dayCount;
        to.type = from.type;
        to.identifier = from.identifier;
        to.average = from.average;
        // The two meal averages may be null, and null is copied as is, whereas the parcelers need
        // a flag byte for it.
        to.beforeMealAverage = from.beforeMealAverage;
        to.afterMealAverage = from.afterMealAverage;
        to.stdDev = from.stdDev;
        to.highPercentage = from.highPercentage;
        to.lowPercentage = from.lowPercentage;
        to.normalPercentage = from.normalPercentage;
        to.median = from.median;
        to.count = from.count;
        to.min = from.min;
        to.max = from.max;
        to.tenthPercentile = from.tenthPercentile;
        to.ninetiethPercentile = from.ninetiethPercentile;
        to.twentyFifthPercentile = from.twentyFifthPercentile;
        to.seventyFifthPercentile = from.seventyFifthPercentile;
        to.activity = from.activity;
        to.activityUnits = from.activityUnits;
        to.manualReadingsCount = from.manualReadingsCount;
        to.includeManualReadings = from.includeManualReadings;
    }
}
