/*
 * Has FactoryRegistry build the welcome kit view model from its class and the hosting activity,
 * rather than from an Android context.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.activity.ftue.WelcomeKitActivity
import com.garvelin.logbook.viewmodel.WelcomeKitActivityViewModel
import flavor.FactoryRegistry
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Lookup fails if no parameter sits at index 0 or it is not a WelcomeKitActivity.
 */
internal object WelcomeKitActivityViewModelDefinition : Function2<Scope, ParametersHolder, WelcomeKitActivityViewModel> {
    // The hosting activity comes in as the first definition parameter.
    override fun invoke(scope: Scope, parameterList: ParametersHolder): WelcomeKitActivityViewModel =
        FactoryRegistry.create(
            WelcomeKitActivityViewModel::class.java,
            parameterList.elementAt<WelcomeKitActivity>(0, WelcomeKitActivity::class),
        )
}
