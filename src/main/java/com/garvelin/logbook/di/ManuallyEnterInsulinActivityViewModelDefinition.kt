/*
 * Creates a ManuallyEnterInsulinActivityViewModel for Koin, with the scope's Android Application
 * as its only argument.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.redesign.ManuallyEnterInsulinActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ManuallyEnterInsulinActivityViewModelDefinition : (Scope, ParametersHolder) -> ManuallyEnterInsulinActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ManuallyEnterInsulinActivityViewModel {
        // Parameters given at injection time are ignored, so no per-call values reach the view
        // model.
        return ManuallyEnterInsulinActivityViewModel(scope.androidApplication())
    }
}
