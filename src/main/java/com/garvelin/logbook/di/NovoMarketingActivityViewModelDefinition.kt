/*
 * Builds the NovoMarketingActivityViewModel for Koin, passing the Android context held by the
 * scope.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ftue.NovoMarketingActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NovoMarketingActivityViewModelDefinition : Function2<Scope, ParametersHolder, NovoMarketingActivityViewModel> {
    /**
     * Fails if no Android context was given when Koin started.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = NovoMarketingActivityViewModel(scope.androidContext())
}
