/*
 * Copies the base, event and note fields of one GKNote into another by plain assignment, so
 * objects such as meter, logger and timestampGMT end up shared by both rather than duplicated.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKNote_EasyCopyCopier implements Copier<GKNote> {
    @Override
    public void copy(GKNote source, GKNote target) {
        target.guid = source.guid;
        target.updatedAt = source.updatedAt;
        target.softDeleted = source.softDeleted;
        target.updatedByClient = source.updatedByClient;
        target.syncTimestamp = source.syncTimestamp;
        target.logger = source.logger;
        target.timestampGMT = source.timestampGMT;
        target.stockNotes = source.stockNotes;
        target.comments = source.comments;
        target.meter = source.meter;
        target.manuallyEnteredText = source.manuallyEnteredText;
    }
}
