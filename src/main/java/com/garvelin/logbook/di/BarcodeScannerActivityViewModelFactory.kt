/*
 * Supplies Koin with a definition function that builds BarcodeScannerActivityViewModel from the
 * scope's Android Context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.BarcodeScannerActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object BarcodeScannerActivityViewModelFactory : Function2<Scope, ParametersHolder, BarcodeScannerActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): BarcodeScannerActivityViewModel {
    // Resolution fails unless startup registered a Context through androidContext.
    return BarcodeScannerActivityViewModel(
        scope.androidContext()
    )
  }
}
