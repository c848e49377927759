/*
 * CRO variant of the sync splash activity view model. Its only override picks which
 * SyncSplashFragment subclass the activity shows, taken from the base class's CRO helper.
 */
package com.garvelin.logbook.viewmodel.sync;

import android.app.Application;

import com.garvelin.logbook.fragment.SyncSplashFragment;

public final class SyncSplashActivityViewModel_CRO extends SyncSplashActivityViewModel {
    public SyncSplashActivityViewModel_CRO(Application application) {
        super(application);
    }

    @Override public Class<? extends SyncSplashFragment> getFragmentClass() {
        return getFragmentClassCro();
    }
}
