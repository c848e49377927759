/*
 * Koin definition that builds an Op5CloudWelcomeActivityViewModel from the resolving scope's
 * Android context; injection parameters are ignored.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.Op5CloudWelcomeActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object Op5CloudWelcomeActivityViewModelFactory :
    Function2<Scope, ParametersHolder, Op5CloudWelcomeActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Op5CloudWelcomeActivityViewModel {
        // androidContext() fails unless Koin was started with an Android context.
        return Op5CloudWelcomeActivityViewModel(
            scope.androidContext()
        )
    }
}
