/*
 * Copies every base and routine field from one GKValidicRoutine to another by plain assignment.
 * The copy is shallow, so afterward target and source share the same Date, logger and Float
 * objects. Mutating the shared timestampGMT through one object therefore changes it for both.
 */
package com.garvelin.data.gkmodels.validic;

import net.belnozo.easycopy.Copier;

public class GKValidicRoutine_EasyCopyCopier implements Copier<GKValidicRoutine> {
    @Override
    public void copy(GKValidicRoutine source, GKValidicRoutine target) {
        target.guid = source.guid;
        target.updatedAt = source.updatedAt;
        target.softDeleted = source.softDeleted;
        target.updatedByClient = source.updatedByClient;
        target.syncTimestamp = source.syncTimestamp;
        target.logger = source.logger;
        target.timestampGMT = source.timestampGMT;
        target.fromValidic = source.fromValidic;
        target.utcOffset = source.utcOffset;
        target.source = source.source;
        target.data = source.data;
        target.steps = source.steps;
        target.distance = source.distance;
        target.floors = source.floors;
        target.elevation = source.elevation;
        target.calories = source.calories;
    }
}
