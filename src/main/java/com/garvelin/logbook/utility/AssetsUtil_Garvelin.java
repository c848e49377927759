package com.garvelin.logbook.utility;

/**
 * The logo comes from the shared getLogoDrawableGarvelin in AssetsUtil.
 */
public final class AssetsUtil_Garvelin extends AssetsUtil {
    @Override
    public int getLogoDrawable() {
        return getLogoDrawableGarvelin();
    }
}
