/*
 * Gives Koin a factory for the Ftue device type selection view model, passing it the Android
 * context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.FtueDeviceTypeSelectionActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FtueDeviceTypeSelectionActivityViewModelDefinition : Function2<Scope, ParametersHolder, FtueDeviceTypeSelectionActivityViewModel> {
    /**
     * Fails unless Koin started with an Android context.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = FtueDeviceTypeSelectionActivityViewModel(scope.androidContext())
}
