/*
 * Supplies Koin with a definition function that builds CommunicationsActivityViewModel from the
 * scope's Application.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.redesign.CommunicationsActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object CommunicationsActivityViewModelFactory : Function2<Scope, ParametersHolder, CommunicationsActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): CommunicationsActivityViewModel {
    // androidApplication casts the registered Context, so Koin throws if that Context is not an
    // Application instance.
    return CommunicationsActivityViewModel(
        scope.androidApplication()
    )
  }
}
