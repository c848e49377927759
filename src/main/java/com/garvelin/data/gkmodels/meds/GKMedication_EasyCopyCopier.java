/*
 * Copies fifteen fields from source to destination by plain assignment: seven event fields (guid
 * through timestampGMT) and eight medication fields. The copy is shallow, so meter,
 * medicationReference, logger and the mutable timestampGMT Date end up shared by both objects.
 * Subclass fields such as GKInsulin's insulinType or prime flags are not touched.
 */
package com.garvelin.data.gkmodels.meds;

import net.belnozo.easycopy.Copier;

public class GKMedication_EasyCopyCopier implements Copier<GKMedication> {
    @Override
    public void copy(GKMedication source, GKMedication destination) {
        destination.guid = source.guid;
        destination.updatedAt = source.updatedAt;
        destination.softDeleted = source.softDeleted;
        destination.updatedByClient = source.updatedByClient;
        destination.syncTimestamp = source.syncTimestamp;
        destination.logger = source.logger;
        destination.timestampGMT = source.timestampGMT;
        destination.name = source.name;
        destination.value = source.value;
        destination.units = source.units;
        destination.meter = source.meter;
        destination.medicationGuid = source.medicationGuid;
        destination.medicationReference = source.medicationReference;
        destination.manuallyEnteredText = source.manuallyEnteredText;
        destination.insulinPenGuid = source.insulinPenGuid;
    }
}
