/*
 * Koin definition that creates a LogbookReadyToSyncActivityViewModel with no arguments; neither
 * the scope nor the parameters are used.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.tutorials.LogbookReadyToSyncActivityViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LogbookReadyToSyncActivityViewModelFactory :
    Function2<Scope, ParametersHolder, LogbookReadyToSyncActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LogbookReadyToSyncActivityViewModel {
        // No Koin lookups happen here, so no Android context is required.
        return LogbookReadyToSyncActivityViewModel()
    }
}
