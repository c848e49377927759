/*
 * Copies every field of a GKHourlyMonthlyOverallStats into another by assignment. It starts with
 * the inherited guid, dayCount, type and identifier, then copies the statistics in declaration
 * order. The boxed averages and the Strings are shared as references rather than duplicated.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKHourlyMonthlyOverallStats_EasyCopyCopier implements Copier<GKHourlyMonthlyOverallStats> {
  public void copy(GKHourlyMonthlyOverallStats s, GKHourlyMonthlyOverallStats t) {
    t.guid = s.guid;
    t.dayCount = s.dayCount;
    t.type = s.type;
    t.identifier = s.identifier;
    t.average = s.average;
    t.beforeMealAverage = s.beforeMealAverage;
    t.afterMealAverage = s.afterMealAverage;
    t.stdDev = s.stdDev;
    t.highPercentage = s.highPercentage;
    t.lowPercentage = s.lowPercentage;
    t.normalPercentage = s.normalPercentage;
    t.median = s.median;
    t.count = s.count;
    t.min = s.min;
    t.max = s.max;
    t.tenthPercentile = s.tenthPercentile;
    t.ninetiethPercentile = s.ninetiethPercentile;
    t.twentyFifthPercentile = s.twentyFifthPercentile;
    t.seventyFifthPercentile = s.seventyFifthPercentile;
    t.activity = s.activity;
    t.activityUnits = s.activityUnits;
    t.manualReadingsCount = s.manualReadingsCount;
    t.includeManualReadings = s.includeManualReadings;
  }
}
