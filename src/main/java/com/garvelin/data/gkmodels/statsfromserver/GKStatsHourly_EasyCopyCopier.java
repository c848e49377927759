/*
 * Copies every field of one GKStatsHourly onto another by plain assignment. All the copied fields
 * are inherited, because GKStatsHourly declares none of its own; reference values end up shared
 * between source and target.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKStatsHourly_EasyCopyCopier implements Copier<GKStatsHourly> {
   @Override
   public void copy(GKStatsHourly source, GKStatsHourly target) {
      target.guid = source.guid;
      // dayCount, type and identifier are the same values the GKStatsHourly constructor passes to
      // the superclass.
      target.dayCount = source.dayCount;
      target.type = source.type;
      target.identifier = source.identifier;
      target.average = source.average;
      target.beforeMealAverage = source.beforeMealAverage;
      target.afterMealAverage = source.afterMealAverage;
      target.stdDev = source.stdDev;
      target.highPercentage = source.highPercentage;
      target.lowPercentage = source.lowPercentage;
      target.normalPercentage = source.normalPercentage;
      target.median = source.median;
      target.count = source.count;
      target.min = source.min;
      target.max = source.max;
      target.tenthPercentile = source.tenthPercentile;
      target.ninetiethPercentile = source.ninetiethPercentile;
      target.twentyFifthPercentile = source.twentyFifthPercentile;
      target.seventyFifthPercentile = source.seventyFifthPercentile;
      // activity, activityUnits and the two manual-reading fields follow the statistics, and
      // together they complete the inherited field set.
      target.activity = source.activity;
      target.activityUnits = source.activityUnits;
      target.manualReadingsCount = source.manualReadingsCount;
      target.includeManualReadings = source.includeManualReadings;
   }
}
