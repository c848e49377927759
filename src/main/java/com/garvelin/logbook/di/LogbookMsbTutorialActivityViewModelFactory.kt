/*
 * Koin definition that builds a LogbookMsbTutorialActivityViewModel from the Android context of
 * the resolving scope, ignoring injection parameters.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.tutorials.LogbookMsbTutorialActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LogbookMsbTutorialActivityViewModelFactory :
    Function2<Scope, ParametersHolder, LogbookMsbTutorialActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LogbookMsbTutorialActivityViewModel {
        // Fails at resolution time if no Android context is registered with Koin.
        return LogbookMsbTutorialActivityViewModel(
            scope.androidContext()
        )
    }
}
