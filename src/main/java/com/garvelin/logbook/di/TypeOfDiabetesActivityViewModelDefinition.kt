/*
 * Gives Koin a factory for the type of diabetes view model, built with the Android context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.onboarding.TypeOfDiabetesActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TypeOfDiabetesActivityViewModelDefinition : Function2<Scope, ParametersHolder, TypeOfDiabetesActivityViewModel> {
    /**
     * Fails unless Koin started with an Android context.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = TypeOfDiabetesActivityViewModel(scope.androidContext())
}
