/*
 * Koin factory for DeviceListFragmentViewModel that reads neither the scope nor the parameters, so
 * each call just constructs a new instance.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.DeviceListFragmentViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DeviceListFragmentViewModelDefinition : (Scope, ParametersHolder) -> DeviceListFragmentViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceListFragmentViewModel {
        return DeviceListFragmentViewModel()
    }
}
