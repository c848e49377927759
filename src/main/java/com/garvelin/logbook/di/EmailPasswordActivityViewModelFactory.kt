/*
 * Supplies Koin with a definition function that builds EmailPasswordActivityViewModel from the
 * scope's Android Context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.activation.EmailPasswordActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Matching Koin's Scope.(ParametersHolder) -> T definition type lets this object be passed
 * directly as a definition.
 */
object EmailPasswordActivityViewModelFactory : Function2<Scope, ParametersHolder, EmailPasswordActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): EmailPasswordActivityViewModel {
    return EmailPasswordActivityViewModel(
        scope.androidContext()
    )
  }
}
