package com.garvelin.logbook.viewmodel.sync;

import android.app.Application;

import com.garvelin.logbook.fragment.SyncSplashFragment;

/**
 * The returned class must extend SyncSplashFragment; this one is the Garvelin fragment.
 */
public final class SyncSplashActivityViewModel_Garvelin extends SyncSplashActivityViewModel {
    public SyncSplashActivityViewModel_Garvelin(Application application) {
        super(application);
    }

    @Override public Class<? extends SyncSplashFragment> getFragmentClass() {
        return getFragmentClassGarvelin();
    }
}
