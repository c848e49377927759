/*
 * Gives Koin a factory for the profile onboarding complete view model, constructed from the
 * Android context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.onboarding.ProfileOnboardingCompleteActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ProfileOnboardingCompleteActivityViewModelDefinition : Function2<Scope, ParametersHolder, ProfileOnboardingCompleteActivityViewModel> {
    /**
     * Definition parameters are never read here.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = ProfileOnboardingCompleteActivityViewModel(scope.androidContext())
}
