/*
 * Copies the profile id, profile name and all four segment arrays from one settings object to
 * another. The arrays themselves are shared, not duplicated, so a segment changed through either
 * object shows in both.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKBolusSettings_EasyCopyCopier implements Copier<GKBolusSettings> {

    @Override
    public void copy(GKBolusSettings source, GKBolusSettings dest) {

        dest.profileId = source.profileId;
        dest.profileName = source.profileName;
        dest.isfSegments = source.isfSegments;
        dest.insulinToCarbRatioSegments = source.insulinToCarbRatioSegments;
        dest.targetBgSegments = source.targetBgSegments;
        dest.bgCorrectionThresholdSegments = source.bgCorrectionThresholdSegments;
    }
}
