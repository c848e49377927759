/*
 * Koin definition that constructs an EventConfirmationActivityViewModel with the Android context
 * of the scope it is resolved from, ignoring the parameters holder.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.event.EventConfirmationActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EventConfirmationActivityViewModelFactory :
    Function2<Scope, ParametersHolder, EventConfirmationActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EventConfirmationActivityViewModel {
        // Resolution fails if Koin has no Android context registered.
        return EventConfirmationActivityViewModel(
            scope.androidContext()
        )
    }
}
