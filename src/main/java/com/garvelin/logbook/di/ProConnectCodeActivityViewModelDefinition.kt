/*
 * Koin factory that produces a ProConnectCodeActivityViewModel. Its only constructor argument is
 * the Android Application looked up in the resolving scope, and the parameters go unused.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.ProConnectCodeActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ProConnectCodeActivityViewModelDefinition : (Scope, ParametersHolder) -> ProConnectCodeActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ProConnectCodeActivityViewModel {
        return ProConnectCodeActivityViewModel(
            scope.androidApplication(),
        )
    }
}
