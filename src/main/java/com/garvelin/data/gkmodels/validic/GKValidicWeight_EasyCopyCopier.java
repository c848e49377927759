/*
 * Copies every base and weight field from one GKValidicWeight to another by plain assignment,
 * overwriting whatever the target held. The copy is shallow, so both objects end up sharing the
 * same Date, logger and Float references. Mutating the shared timestampGMT through either object
 * changes both.
 */
package com.garvelin.data.gkmodels.validic;

import net.belnozo.easycopy.Copier;

public class GKValidicWeight_EasyCopyCopier implements Copier<GKValidicWeight> {
    @Override
    public void copy(GKValidicWeight source, GKValidicWeight target) {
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
        target.weight = source.weight;
        target.height = source.height;
        target.freeMass = source.freeMass;
        target.fatPercent = source.fatPercent;
        target.massWeight = source.massWeight;
        target.bmi = source.bmi;
    }
}
