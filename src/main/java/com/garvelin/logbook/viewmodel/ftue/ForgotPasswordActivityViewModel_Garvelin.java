package com.garvelin.logbook.viewmodel.ftue;

import android.content.Context;

/**
 * Garvelin variant; the logo resource comes from the shared Garvelin getter.
 */
public final class ForgotPasswordActivityViewModel_Garvelin extends ForgotPasswordActivityViewModel {
    public ForgotPasswordActivityViewModel_Garvelin(Context context) {
        super(context);
    }

    @Override public int getLogoResId() {
        return getLogoResIdGarvelin();
    }
}
