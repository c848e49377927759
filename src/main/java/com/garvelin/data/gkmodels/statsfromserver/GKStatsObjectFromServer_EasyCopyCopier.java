/*
 * Assigns guid, dayCount, type and identifier from one object to another; the GKStatsOverall and
 * GKStatsWeekly copiers begin with these same four assignments.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKStatsObjectFromServer_EasyCopyCopier implements Copier<GKStatsObjectFromServer> {
    @Override
    public void copy(GKStatsObjectFromServer from, GKStatsObjectFromServer to) {
        to.guid = from.guid;
        to.dayCount = from.dayCount;
        to.type = from.type;
        to.identifier = from.identifier;
    }
}
