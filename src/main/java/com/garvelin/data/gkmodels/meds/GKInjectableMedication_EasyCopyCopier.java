/*
 * Copies each field of one GKInjectableMedication into another, listing the same fields in the
 * same order that its parceler writes. Every step is a plain assignment, so object fields such as
 * timestampGMT, meter, medicationReference and logger end up shared between source and destination
 * rather than duplicated.
 */
package com.garvelin.data.gkmodels.meds;

import net.belnozo.easycopy.Copier;

public class GKInjectableMedication_EasyCopyCopier implements Copier<GKInjectableMedication> {
    public void copy(GKInjectableMedication src, GKInjectableMedication dst) {
        dst.guid = src.guid;
        dst.updatedAt = src.updatedAt;
        dst.softDeleted = src.softDeleted;
        dst.updatedByClient = src.updatedByClient;
        dst.syncTimestamp = src.syncTimestamp;
        dst.logger = src.logger;
        dst.timestampGMT = src.timestampGMT;
        dst.name = src.name;
        dst.value = src.value;
        dst.units = src.units;
        dst.meter = src.meter;
        dst.medicationGuid = src.medicationGuid;
        dst.medicationReference = src.medicationReference;
        dst.manuallyEnteredText = src.manuallyEnteredText;
        dst.insulinPenGuid = src.insulinPenGuid;
    }
}
