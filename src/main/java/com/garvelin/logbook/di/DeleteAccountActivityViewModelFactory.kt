/*
 * Supplies Koin with a definition function that builds DeleteAccountActivityViewModel from the
 * scope's Android Context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.DeleteAccountActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DeleteAccountActivityViewModelFactory : Function2<Scope, ParametersHolder, DeleteAccountActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): DeleteAccountActivityViewModel {
    // A new view model is constructed on every call, and this object holds no state of its own.
    return DeleteAccountActivityViewModel(
        scope.androidContext()
    )
  }
}
