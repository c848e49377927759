/*
 * Koin definition that creates a LogbookTutorialVideoActivityViewModel with no arguments, leaving
 * both the scope and the parameters unused.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.tutorials.LogbookTutorialVideoActivityViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LogbookTutorialVideoActivityViewModelFactory :
    Function2<Scope, ParametersHolder, LogbookTutorialVideoActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LogbookTutorialVideoActivityViewModel {
        // Needs no Android context, so this resolves even when none is registered.
        return LogbookTutorialVideoActivityViewModel()
    }
}
