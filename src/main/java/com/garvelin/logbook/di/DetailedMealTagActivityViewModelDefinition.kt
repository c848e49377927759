/*
 * Builds a DetailedMealTagActivityViewModel for Koin from the Android Application found in the
 * resolving scope. The ParametersHolder is never read.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.redesign.DetailedMealTagActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DetailedMealTagActivityViewModelDefinition : (Scope, ParametersHolder) -> DetailedMealTagActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DetailedMealTagActivityViewModel {
        // The lookup fails if Koin was started without an Android application.
        return DetailedMealTagActivityViewModel(scope.androidApplication())
    }
}
