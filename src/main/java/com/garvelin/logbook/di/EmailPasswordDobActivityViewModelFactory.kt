/*
 * Supplies Koin with a definition function that builds EmailPasswordDobActivityViewModel from the
 * scope's Android Context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.activation.EmailPasswordDobActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object EmailPasswordDobActivityViewModelFactory : Function2<Scope, ParametersHolder, EmailPasswordDobActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): EmailPasswordDobActivityViewModel {
    // The Context comes from the scope, so the view model gets whatever Context Koin was started
    // with.
    return EmailPasswordDobActivityViewModel(
        scope.androidContext()
    )
  }
}
