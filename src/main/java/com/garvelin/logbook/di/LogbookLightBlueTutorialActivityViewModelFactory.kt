/*
 * Koin definition that builds a LogbookLightBlueTutorialActivityViewModel from the scope's Android
 * context; the object keeps no state and creates a new view model on each call.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.tutorials.LogbookLightBlueTutorialActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LogbookLightBlueTutorialActivityViewModelFactory :
    Function2<Scope, ParametersHolder, LogbookLightBlueTutorialActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LogbookLightBlueTutorialActivityViewModel {
        // Needs Koin started with an Android context.
        return LogbookLightBlueTutorialActivityViewModel(
            scope.androidContext()
        )
    }
}
