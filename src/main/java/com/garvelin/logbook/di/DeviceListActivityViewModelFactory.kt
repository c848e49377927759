/*
 * Koin definition that builds a DeviceListActivityViewModel from the scope's Android context;
 * injection parameters are never read.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.DeviceListActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DeviceListActivityViewModelFactory :
    Function2<Scope, ParametersHolder, DeviceListActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceListActivityViewModel {
        // Each invocation constructs a fresh instance, so the object itself holds no state.
        return DeviceListActivityViewModel(
            scope.androidContext()
        )
    }
}
