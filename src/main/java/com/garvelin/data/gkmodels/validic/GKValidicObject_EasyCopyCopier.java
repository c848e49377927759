/*
 * Copies the base event fields and the four Validic fields from one object into another by plain
 * assignment, so reference fields such as the logger and the timestamp Date end up shared.
 */
package com.garvelin.data.gkmodels.validic;

import net.belnozo.easycopy.Copier;

public class GKValidicObject_EasyCopyCopier implements Copier<GKValidicObject> {

    @Override
    public void copy(GKValidicObject from, GKValidicObject to) {
        to.guid = from.guid;
        to.updatedAt = from.updatedAt;
        to.softDeleted = from.softDeleted;
        to.updatedByClient = from.updatedByClient;
        to.syncTimestamp = from.syncTimestamp;
        to.logger = from.logger;
        to.timestampGMT = from.timestampGMT;
        to.fromValidic = from.fromValidic;
        to.utcOffset = from.utcOffset;
        to.source = from.source;
        to.data = from.data;
    }
}
