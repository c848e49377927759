/*
 * Copies each field of one GKInsulin into another: first the same base medication fields that
 * GKInjectableMedication's copier handles, then the insulin-only ones such as type, priming flags,
 * overrides and pen ids. Every step is a plain assignment, so object values like timestampGMT,
 * meter, medicationReference, logger and boxed numbers end up shared between the two objects
 * rather than cloned. A field added to GKInsulin is copied only once a matching line is added
 * here.
 */
package com.garvelin.data.gkmodels.meds;

import net.belnozo.easycopy.Copier;

public class GKInsulin_EasyCopyCopier implements Copier<GKInsulin> {
    public void copy(GKInsulin src, GKInsulin dst) {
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
        // The insulin-only fields start here. updatedAtTimestamp is copied along with updatedAt so
        // the string and millisecond forms stay in step in the destination.
        dst.insulinType = src.insulinType;
        dst.deviceDelivered = src.deviceDelivered;
        dst.suspectedPrime = src.suspectedPrime;
        dst.acceptedPrime = src.acceptedPrime;
        dst.updatedAtTimestamp = src.updatedAtTimestamp;
        dst.incomplete = src.incomplete;
        dst.editable = src.editable;
        // The overrides travel together with their base values, so the copy's value getters and
        // getReferenceCompatiblePenIdValue return the same results as the source.
        dst.overrideValue = src.overrideValue;
        dst.overrideReferenceCompatiblePenId = src.overrideReferenceCompatiblePenId;
        dst.compatiblePenIncrements = src.compatiblePenIncrements;
        dst.referenceCompatiblePenId = src.referenceCompatiblePenId;
        dst.overriddenAt = src.overriddenAt;
    }
}
