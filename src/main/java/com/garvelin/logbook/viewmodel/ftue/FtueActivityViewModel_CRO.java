package com.garvelin.logbook.viewmodel.ftue;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Only the pages and sign-up button visibility are CRO-specific; the date-of-birth check is shared
 * with Garvelin.
 */
public final class FtueActivityViewModel_CRO extends FtueActivityViewModel {
    public FtueActivityViewModel_CRO(Context context) {
        super(context);
    }

    @Override public List<Fragment> getPages() {
        return getPagesCro();
    }

    @Override public int getSignUpButtonVisibility() {
        return getSignUpButtonVisibilityCRO();
    }

    @Override public boolean isUserDobSet() {
        return isUserDobSetGarvelin();
    }
}
