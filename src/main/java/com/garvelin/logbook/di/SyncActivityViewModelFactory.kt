/*
 * Koin definition that builds a SyncActivityViewModel from the scope's Android context; injection
 * parameters are not read.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.SyncActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SyncActivityViewModelFactory : Function2<Scope, ParametersHolder, SyncActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SyncActivityViewModel {
        // Needs Koin started with an Android context.
        return SyncActivityViewModel(
            scope.androidContext()
        )
    }
}
