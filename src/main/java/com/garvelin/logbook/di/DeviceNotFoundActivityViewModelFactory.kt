/*
 * Koin definition that produces a DeviceNotFoundActivityViewModel with the Android context held by
 * the resolving scope, dropping any parameters passed at injection time.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.DeviceNotFoundActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DeviceNotFoundActivityViewModelFactory :
    Function2<Scope, ParametersHolder, DeviceNotFoundActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceNotFoundActivityViewModel {
        // Requires an Android context registered with Koin.
        return DeviceNotFoundActivityViewModel(
            scope.androidContext()
        )
    }
}
