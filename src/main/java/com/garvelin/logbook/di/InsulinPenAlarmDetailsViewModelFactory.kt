/*
 * Supplies Koin with a definition function that builds InsulinPenAlarmDetailsViewModel with no
 * constructor arguments.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.event.InsulinPenAlarmDetailsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object InsulinPenAlarmDetailsViewModelFactory : Function2<Scope, ParametersHolder, InsulinPenAlarmDetailsViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): InsulinPenAlarmDetailsViewModel {
    // Nothing is resolved from the scope, so this works without any Android Context registered.
    return InsulinPenAlarmDetailsViewModel(
    
    )
  }
}
