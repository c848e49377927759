/*
 * Supplies Koin with a definition function that builds ActivationActivityViewModel from the
 * scope's Android Context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ActivationActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ActivationActivityViewModelFactory : Function2<Scope, ParametersHolder, ActivationActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): ActivationActivityViewModel {
    // Koin throws here if no Android Context was registered at startup.
    return ActivationActivityViewModel(
        scope.androidContext()
    )
  }
}
