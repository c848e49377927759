/*
 * Supplies Koin with a definition function that builds FnLnActivityViewModel from the scope's
 * Android Context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.activation.FnLnActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FnLnActivityViewModelFactory : Function2<Scope, ParametersHolder, FnLnActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): FnLnActivityViewModel {
    // Koin throws when resolving this if startup never registered an Android Context.
    return FnLnActivityViewModel(
        scope.androidContext()
    )
  }
}
