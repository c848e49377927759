/*
 * Koin definition that creates a LogbookCarelinkActivityViewModel whose only dependency is the
 * Android context fetched from the resolving scope.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.tutorials.LogbookCarelinkActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LogbookCarelinkActivityViewModelFactory : Function2<Scope, ParametersHolder, LogbookCarelinkActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LogbookCarelinkActivityViewModel {
        // The parameters holder is unused, so values passed at injection have no effect on the
        // result.
        return LogbookCarelinkActivityViewModel(
            scope.androidContext()
        )
    }
}
