/*
 * Supplies Koin with a definition function that builds DataSharingActivityViewModel from the
 * scope's Application.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.redesign.DataSharingActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DataSharingActivityViewModelFactory : Function2<Scope, ParametersHolder, DataSharingActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): DataSharingActivityViewModel {
    // Requires the Context given at Koin startup to be an Application; otherwise resolution
    // throws.
    return DataSharingActivityViewModel(
        scope.androidApplication()
    )
  }
}
