/*
 * Copies each field of one GKKetone onto another, shallowly: references such as logger and the
 * timestampGMT Date end up shared, so changing that Date through one object shows through the
 * other.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKKetone_EasyCopyCopier implements Copier<GKKetone> {

    public void copy(GKKetone src, GKKetone trg) {
        trg.guid = src.guid;
        trg.updatedAt = src.updatedAt;
        trg.softDeleted = src.softDeleted;
        trg.updatedByClient = src.updatedByClient;
        trg.syncTimestamp = src.syncTimestamp;
        trg.logger = src.logger;
        trg.timestampGMT = src.timestampGMT;
        trg.valueMmoll = src.valueMmoll;
        trg.isHigh = src.isHigh;
    }
}
