package com.garvelin.logbook.viewmodel.ftue;

import android.content.Context;

/**
 * CRO variant; it uses the same logo resource as the Garvelin one.
 */
public final class RootRiskConsentActivityViewModel_CRO extends RootRiskConsentActivityViewModel {
    public RootRiskConsentActivityViewModel_CRO(Context context) {
        super(context);
    }

    @Override public int getLogoImageRes() {
        return getLogoImageResGarvelin();
    }
}
