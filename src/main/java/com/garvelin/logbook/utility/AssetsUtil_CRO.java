package com.garvelin.logbook.utility;

/**
 * Shows the same logo as AssetsUtil_Garvelin through getLogoDrawableGarvelin.
 */
public final class AssetsUtil_CRO extends AssetsUtil {
    @Override
    public int getLogoDrawable() {
        return getLogoDrawableGarvelin();
    }
}
