/*
 * Koin factory for HediaCalculationDetailsViewModel that takes nothing from the scope or the
 * parameters and returns a newly constructed instance on each call.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.hedia.HediaCalculationDetailsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object HediaCalculationDetailsViewModelDefinition : (Scope, ParametersHolder) -> HediaCalculationDetailsViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): HediaCalculationDetailsViewModel {
        return HediaCalculationDetailsViewModel()
    }
}
