/*
 * Copies the profile fields and the segments array reference from src to dst, so both objects
 * share one array.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

@SuppressWarnings("unchecked")
public class GKBasalSettings_EasyCopyCopier implements Copier<GKBasalSettings> {
    @Override
    public void copy(GKBasalSettings src, GKBasalSettings dst) {
        dst.profileId = src.profileId;
        dst.profileName = src.profileName;
        dst.segments = src.segments;
    }
}
