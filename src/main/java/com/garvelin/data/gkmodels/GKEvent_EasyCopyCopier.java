/*
 * Copies the GKObject fields and the timestamp into an existing event. The Date is shared rather
 * than cloned, so mutating it through either event affects both.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKEvent_EasyCopyCopier implements Copier<GKEvent> {

    @Override
    public void copy(GKEvent source, GKEvent dest) {
        dest.guid = source.guid;
        dest.updatedAt = source.updatedAt;
        dest.softDeleted = source.softDeleted;
        dest.updatedByClient = source.updatedByClient;
        dest.syncTimestamp = source.syncTimestamp;
        dest.logger = source.logger;
        dest.timestampGMT = source.timestampGMT;
    }
}
