/*
 * Copies all eight GKMedicationReference fields from source to destination by plain assignment.
 * The Strings and enums are shared rather than duplicated, which needs no deep copy because they
 * are immutable.
 */
package com.garvelin.data.gkmodels.meds;

import net.belnozo.easycopy.Copier;

public class GKMedicationReference_EasyCopyCopier implements Copier<GKMedicationReference> {
    @Override
    public void copy(GKMedicationReference source, GKMedicationReference destination) {
        destination.guid = source.guid;
        destination.type = source.type;
        destination.brand = source.brand;
        destination.generic = source.generic;
        destination.units = source.units;
        destination.pharma = source.pharma;
        destination.insulinType = source.insulinType;
        destination.softDeleted = source.softDeleted;
    }
}
