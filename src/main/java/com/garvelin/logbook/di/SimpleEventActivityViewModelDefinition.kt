/*
 * Builds a SimpleEventActivityViewModel for Koin from the scope's Android Context, rather than the
 * Application that several other definitions here pass.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.event.SimpleEventActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SimpleEventActivityViewModelDefinition : (Scope, ParametersHolder) -> SimpleEventActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SimpleEventActivityViewModel {
        return SimpleEventActivityViewModel(scope.androidContext())
    }
}
