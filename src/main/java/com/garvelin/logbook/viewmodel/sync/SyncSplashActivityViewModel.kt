/*
 * Gives the splash fragment class to use: every getter returns RedesignSyncSplashFragment, and
 * only getFragmentClass is open, so subclasses can override it.
 */
package com.garvelin.logbook.viewmodel.sync

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.garvelin.logbook.fragment.SyncSplashFragment
import com.garvelin.logbook.fragment.redesign.RedesignSyncSplashFragment

open class SyncSplashActivityViewModel(app: Application) : AndroidViewModel(app) {
    open fun getFragmentClass(): Class<out SyncSplashFragment> =
        RedesignSyncSplashFragment::class.java

    fun getFragmentClassCro(): Class<out SyncSplashFragment> =
        RedesignSyncSplashFragment::class.java

    fun getFragmentClassGarvelin(): Class<out SyncSplashFragment> =
        RedesignSyncSplashFragment::class.java
}
