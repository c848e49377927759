/*
 * Copies all four segment fields onto another instance by plain assignment, with the id string
 * shared by reference.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKPumpEventSettingsSegment_EasyCopyCopier implements Copier<GKPumpEventSettingsSegment> {
    @Override public void copy(GKPumpEventSettingsSegment from, GKPumpEventSettingsSegment to) {
        to.segmentId = from.segmentId;
        to.start = from.start;
        to.end = from.end;
        to.rate = from.rate;
    }
}
