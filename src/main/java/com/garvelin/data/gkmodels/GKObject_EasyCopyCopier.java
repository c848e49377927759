/*
 * Copies the base fields of one GKObject to another by plain assignment, including the logger
 * reference, so both objects then share one logger.
 */
package com.garvelin.data.gkmodels;

import net.belnozo.easycopy.Copier;

public class GKObject_EasyCopyCopier implements Copier<GKObject> {
    @Override
    public void copy(GKObject source, GKObject target) {
        target.guid = source.guid;
        target.updatedAt = source.updatedAt;
        target.softDeleted = source.softDeleted;
        target.updatedByClient = source.updatedByClient;
        target.syncTimestamp = source.syncTimestamp;
        target.logger = source.logger;
    }
}
