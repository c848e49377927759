/*
 * Koin definition that constructs a VideoTutorialsActivityViewModel with the Android context of
 * the resolving scope; the parameters holder is unused.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.tutorials.VideoTutorialsActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VideoTutorialsActivityViewModelFactory :
    Function2<Scope, ParametersHolder, VideoTutorialsActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): VideoTutorialsActivityViewModel {
        // Resolution fails unless Koin was started with an Android context.
        return VideoTutorialsActivityViewModel(
            scope.androidContext()
        )
    }
}
