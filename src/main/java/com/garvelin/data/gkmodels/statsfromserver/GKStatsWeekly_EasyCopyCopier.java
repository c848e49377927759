/*
 * Copies every GKStatsWeekly field, the four inherited identity fields and the five week fields,
 * from one instance onto another by plain assignment, so the strings are shared by reference.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKStatsWeekly_EasyCopyCopier implements Copier<GKStatsWeekly> {
    @Override
    public void copy(GKStatsWeekly from, GKStatsWeekly to) {
        to.guid = from.guid;
        to.dayCount = from.dayCount;
        to.type = from.type;
        to.identifier = from.identifier;
        to.weekStart = from.weekStart;
        to.weekEnd = from.weekEnd;
        to.average = from.average;
        to.max = from.max;
        to.min = from.min;
    }
}
