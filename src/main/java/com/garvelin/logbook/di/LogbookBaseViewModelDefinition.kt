/*
 * Koin factory that builds a LogbookBaseViewModel from the Android Application in the resolving
 * scope, ignoring any parameters the caller passes in.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.tutorials.LogbookBaseViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LogbookBaseViewModelDefinition : (Scope, ParametersHolder) -> LogbookBaseViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LogbookBaseViewModel {
        return LogbookBaseViewModel(scope.androidApplication())
    }
}
