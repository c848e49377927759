/*
 * Builds the WelcomeInboundNovoActivityViewModel for Koin from the Android context registered with
 * the container.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.WelcomeInboundNovoActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WelcomeInboundNovoActivityViewModelDefinition : Function2<Scope, ParametersHolder, WelcomeInboundNovoActivityViewModel> {
    /**
     * Each call constructs a new instance and ignores lookup parameters.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = WelcomeInboundNovoActivityViewModel(scope.androidContext())
}
