/*
 * Koin factory that constructs a RedesignHomeFragmentViewModel from the Android Application
 * resolved in the calling scope. The ParametersHolder is ignored, so runtime arguments have no
 * effect.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.RedesignHomeFragmentViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RedesignHomeFragmentViewModelDefinition : (Scope, ParametersHolder) -> RedesignHomeFragmentViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RedesignHomeFragmentViewModel {
        return RedesignHomeFragmentViewModel(
            scope.androidApplication(),
        )
    }
}
