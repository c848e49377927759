/*
 * Copies the profile id and name onto another settings object by plain assignment. These are the
 * only two fields it covers.
 */
package com.garvelin.data.gkmodels.pumps;

import net.belnozo.easycopy.Copier;

public class GKPumpEventSettings_EasyCopyCopier implements Copier<GKPumpEventSettings> {
    @Override public void copy(GKPumpEventSettings from, GKPumpEventSettings to) {
        to.profileId = from.profileId;
        to.profileName = from.profileName;
    }
}
