/*
 * Koin factory that creates a WeeklyDailyFragmentViewModel, with the Android Application from the
 * resolving scope as its only argument. The ParametersHolder passed in is not used.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.WeeklyDailyFragmentViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object WeeklyDailyFragmentViewModelDefinition : (Scope, ParametersHolder) -> WeeklyDailyFragmentViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): WeeklyDailyFragmentViewModel {
        return WeeklyDailyFragmentViewModel(scope.androidApplication())
    }
}
