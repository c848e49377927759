package com.garvelin.logbook.viewmodel.ftue;

import android.content.Context;

/**
 * Garvelin variant; the logo resource comes from the shared Garvelin getter.
 */
public final class RootRiskConsentActivityViewModel_Garvelin extends RootRiskConsentActivityViewModel {
    public RootRiskConsentActivityViewModel_Garvelin(Context context) {
        super(context);
    }

    @Override public int getLogoImageRes() {
        return getLogoImageResGarvelin();
    }
}
