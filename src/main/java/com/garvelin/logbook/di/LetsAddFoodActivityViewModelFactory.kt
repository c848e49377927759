/*
 * Supplies Koin with a definition function that builds LetsAddFoodActivityViewModel from the
 * scope's Application.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.redesign.LetsAddFoodActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LetsAddFoodActivityViewModelFactory : Function2<Scope, ParametersHolder, LetsAddFoodActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): LetsAddFoodActivityViewModel {
    // Koin throws if the registered Context is not an Application.
    return LetsAddFoodActivityViewModel(
        scope.androidApplication()
    )
  }
}
