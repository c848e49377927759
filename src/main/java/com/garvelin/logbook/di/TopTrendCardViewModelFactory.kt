/*
 * Supplies Koin with a definition function that builds TopTrendCardViewModel from the scope's
 * Application.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.TopTrendCardViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object TopTrendCardViewModelFactory : Function2<Scope, ParametersHolder, TopTrendCardViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): TopTrendCardViewModel {
    // Resolution throws unless Koin was started with an Application as its Context.
    return TopTrendCardViewModel(
        scope.androidApplication()
    )
  }
}
