/*
 * Supplies Koin with a definition function that builds VoiceSearchResultsActivityViewModel with no
 * constructor arguments.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.redesign.VoiceSearchResultsActivityViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object VoiceSearchResultsActivityViewModelFactory : Function2<Scope, ParametersHolder, VoiceSearchResultsActivityViewModel> {
  override fun invoke(scope: Scope, parameters: ParametersHolder): VoiceSearchResultsActivityViewModel {
    // This needs nothing from the scope, so it does not depend on any Android Context being
    // registered.
    return VoiceSearchResultsActivityViewModel(
    
    )
  }
}
