/*
 * Copies every field of one GKReading onto another, inherited sync fields included, by plain
 * assignment. timestampGMT, meter and logger therefore end up as the same objects in both
 * readings, so mutating the Date through one changes the other.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKReading_EasyCopyCopier implements Copier<GKReading> {

    @Override
    public void copy(GKReading from, GKReading to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        to.logger = from.logger;
        to.timestampGMT = from.timestampGMT;
        to.bg = from.bg;
        to.userMealTag = from.userMealTag;
        to.meterMealTag = from.meterMealTag;
        to.detailedMealTag = from.detailedMealTag;
        to.meterIndex = from.meterIndex;
        to.meter = from.meter;
        to.timeOffset = from.timeOffset;
    }
}
