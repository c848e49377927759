/*
 * Supplies Koin with a definition function that builds WithdrawConsentActivityViewModel from the
 * scope's Android Context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.WithdrawConsentActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object WithdrawConsentActivityViewModelFactory : Function2<Scope, ParametersHolder, WithdrawConsentActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): WithdrawConsentActivityViewModel {
    // Koin throws here when no Android Context was registered at startup.
    return WithdrawConsentActivityViewModel(
        scope.androidContext()
    )
  }
}
