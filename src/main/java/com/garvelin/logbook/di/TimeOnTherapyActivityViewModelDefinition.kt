/*
 * Builds the time on therapy view model for Koin, handing it the Android context from the scope.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.onboarding.TimeOnTherapyActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TimeOnTherapyActivityViewModelDefinition : Function2<Scope, ParametersHolder, TimeOnTherapyActivityViewModel> {
    /**
     * Lookup parameters play no part.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = TimeOnTherapyActivityViewModel(scope.androidContext())
}
