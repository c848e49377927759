/*
 * Gives Koin a factory for the custom food view model, built from the Android context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.event.CustomFoodActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CustomFoodActivityViewModelDefinition : Function2<Scope, ParametersHolder, CustomFoodActivityViewModel> {
    /**
     * Definition parameters are not read here.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = CustomFoodActivityViewModel(scope.androidContext())
}
