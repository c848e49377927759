/*
 * Koin definition that constructs a SelectUsbTypeActivityViewModel with the Android context taken
 * from the scope, ignoring any parameters holder contents.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.SelectUsbTypeActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SelectUsbTypeActivityViewModelFactory :
    Function2<Scope, ParametersHolder, SelectUsbTypeActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SelectUsbTypeActivityViewModel {
        // Resolution fails when Koin has no Android context registered.
        return SelectUsbTypeActivityViewModel(
            scope.androidContext()
        )
    }
}
