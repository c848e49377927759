/*
 * Copies every field of one segment onto another: the four inherited segment fields and the four
 * optional bolus values. The boxed values are assigned by reference, so nulls carry over
 * unchanged.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKBolusSettingsSegment_EasyCopyCopier implements Copier<GKBolusSettingsSegment> {

    @Override
    public void copy(GKBolusSettingsSegment source, GKBolusSettingsSegment dest) {

        dest.segmentId = source.segmentId;
        dest.start = source.start;
        dest.end = source.end;
        dest.rate = source.rate;
        dest.insulinSensitivityFactor = source.insulinSensitivityFactor;
        dest.insulinToCarbsRatio = source.insulinToCarbsRatio;
        dest.targetBloodGlucose = source.targetBloodGlucose;
        dest.bgCorrectionThreshold = source.bgCorrectionThreshold;
    }
}
