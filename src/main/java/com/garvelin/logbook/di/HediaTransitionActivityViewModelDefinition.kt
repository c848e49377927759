/*
 * Creates a HediaTransitionActivityViewModel for Koin, passing only the Android Application from
 * the resolving scope. The ParametersHolder is not read, so callers cannot supply runtime
 * arguments.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.hedia.HediaTransitionActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object HediaTransitionActivityViewModelDefinition : (Scope, ParametersHolder) -> HediaTransitionActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): HediaTransitionActivityViewModel {
        return HediaTransitionActivityViewModel(
            scope.androidApplication(),
        )
    }
}
