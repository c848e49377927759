/*
 * Copies all fifteen GKMedication fields from one oral medication into another by plain
 * assignment. Object fields are assigned by reference, so afterwards both instances share the same
 * Date, meter, medication reference and logger. Changing the Date through one instance is seen by
 * the other. Nothing is read from the destination first.
 */
package com.garvelin.data.gkmodels.meds;

import net.belnozo.easycopy.Copier;

public class GKOralMedication_EasyCopyCopier implements Copier<GKOralMedication> {
    @Override
    public void copy(GKOralMedication source, GKOralMedication destination) {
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
