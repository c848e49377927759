/*
 * Garvelin variant of the first-run view model. Pages and the date-of-birth check come from the
 * base class's Garvelin helpers, and sign-up button visibility is inherited unchanged.
 */
package com.garvelin.logbook.viewmodel.ftue;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.List;

public final class FtueActivityViewModel_Garvelin extends FtueActivityViewModel {
    public FtueActivityViewModel_Garvelin(Context context) {
        super(context);
    }

    @Override public List<Fragment> getPages() {
        return getPagesGarvelin();
    }

    @Override public boolean isUserDobSet() {
        return isUserDobSetGarvelin();
    }
}
