package com.garvelin.logbook.viewmodel.ftue;

import android.content.Context;

/**
 * CRO variant of the forgot-password view model; it shows the Garvelin logo.
 */
public final class ForgotPasswordActivityViewModel_CRO extends ForgotPasswordActivityViewModel {
    public ForgotPasswordActivityViewModel_CRO(Context context) {
        super(context);
    }

    @Override public int getLogoResId() {
        return getLogoResIdGarvelin();
    }
}
