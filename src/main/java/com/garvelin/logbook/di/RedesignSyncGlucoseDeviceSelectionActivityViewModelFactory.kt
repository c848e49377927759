/*
 * Supplies Koin with a definition function that builds
 * RedesignSyncGlucoseDeviceSelectionActivityViewModel with no constructor arguments.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.redesign.RedesignSyncGlucoseDeviceSelectionActivityViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RedesignSyncGlucoseDeviceSelectionActivityViewModelFactory : Function2<Scope, ParametersHolder, RedesignSyncGlucoseDeviceSelectionActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): RedesignSyncGlucoseDeviceSelectionActivityViewModel {
    // No dependencies are pulled from the scope, and each call simply constructs a fresh instance.
    return RedesignSyncGlucoseDeviceSelectionActivityViewModel(
    
    )
  }
}
