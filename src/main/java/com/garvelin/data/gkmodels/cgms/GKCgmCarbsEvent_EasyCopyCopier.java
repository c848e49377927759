/*
 * Copies every field of one GKCgmCarbsEvent into another, base fields first. Dates and the logger
 * are shared by reference rather than duplicated, so changing a Date object in place affects both
 * instances.
 */
package com.garvelin.data.gkmodels.cgms;

import net.belnozo.easycopy.Copier;

// @formatter:off

public class GKCgmCarbsEvent_EasyCopyCopier implements Copier<GKCgmCarbsEvent> {

    @Override
    public void copy(final GKCgmCarbsEvent src, final GKCgmCarbsEvent dst) {
        dst.guid = src.guid;
        dst.updatedAt = src.updatedAt;
        dst.softDeleted = src.softDeleted;
        dst.updatedByClient = src.updatedByClient;
        dst.syncTimestamp = src.syncTimestamp;
        dst.logger = src.logger;
        dst.systemTime = src.systemTime;
        dst.displayTime = src.displayTime;
        dst.cgmGuid = src.cgmGuid;
        dst.carbs = src.carbs;
        dst.eventTime = src.eventTime;
        dst.timestampGMT = src.timestampGMT;
    }
}

// @formatter:on
