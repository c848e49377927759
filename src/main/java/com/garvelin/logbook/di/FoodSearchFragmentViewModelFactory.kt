/*
 * Supplies Koin with a definition function that builds FoodSearchFragmentViewModel from the
 * scope's Android Context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.event.FoodSearchFragmentViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FoodSearchFragmentViewModelFactory : Function2<Scope, ParametersHolder, FoodSearchFragmentViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): FoodSearchFragmentViewModel {
    // This uses the same Context lookup as the other Context-based factories and fails without
    // androidContext at startup.
    return FoodSearchFragmentViewModel(
        scope.androidContext()
    )
  }
}
