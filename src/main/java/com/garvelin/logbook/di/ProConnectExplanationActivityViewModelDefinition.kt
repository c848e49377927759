/*
 * Builds a ProConnectExplanationActivityViewModel for Koin with no constructor arguments. Neither
 * the scope nor the parameters holder is consulted when it is invoked.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ProConnectExplanationActivityViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ProConnectExplanationActivityViewModelDefinition : (Scope, ParametersHolder) -> ProConnectExplanationActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ProConnectExplanationActivityViewModel {
        return ProConnectExplanationActivityViewModel()
    }
}
