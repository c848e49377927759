/*
 * Gives Koin a factory for the cloud connection success view model, built from the Android context
 * alone.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.CloudConnectionSuccessActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Its Function2 shape matches a Koin definition lambda.
 */
internal object CloudConnectionSuccessActivityViewModelDefinition : Function2<Scope, ParametersHolder, CloudConnectionSuccessActivityViewModel> {
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = CloudConnectionSuccessActivityViewModel(scope.androidContext())
}
