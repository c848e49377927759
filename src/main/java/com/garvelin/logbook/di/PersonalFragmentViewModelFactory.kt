/*
 * Supplies Koin with a definition function that builds PersonalFragmentViewModel from the scope's
 * Application.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.PersonalFragmentViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PersonalFragmentViewModelFactory : Function2<Scope, ParametersHolder, PersonalFragmentViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): PersonalFragmentViewModel {
    // androidApplication fails if the Koin startup Context is not an Application.
    return PersonalFragmentViewModel(
        scope.androidApplication()
    )
  }
}
