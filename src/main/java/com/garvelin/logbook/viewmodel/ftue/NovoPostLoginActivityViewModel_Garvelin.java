package com.garvelin.logbook.viewmodel.ftue;

import android.content.Context;

/**
 * Garvelin variant; the logo resource comes from the shared Garvelin getter.
 */
public final class NovoPostLoginActivityViewModel_Garvelin extends NovoPostLoginActivityViewModel {
    public NovoPostLoginActivityViewModel_Garvelin(Context context) {
        super(context);
    }

    @Override public int getLogoImageRes() {
        return getLogoImageResGarvelin();
    }
}
