/*
 * Supplies Koin with a definition function that builds LogYourMealsActivityViewModel from the
 * scope's Application.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.redesign.LogYourMealsActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LogYourMealsActivityViewModelFactory : Function2<Scope, ParametersHolder, LogYourMealsActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): LogYourMealsActivityViewModel {
    // This gets the Application rather than a plain Context, so the Context registered at startup
    // must be an Application.
    return LogYourMealsActivityViewModel(
        scope.androidApplication()
    )
  }
}
