/*
 * Koin definition that builds an UploaderActivityViewModel from the scope's Android context,
 * ignoring injection parameters.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.sync.UploaderActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UploaderActivityViewModelFactory : Function2<Scope, ParametersHolder, UploaderActivityViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): UploaderActivityViewModel {
        // Requires an Android context registered with Koin.
        return UploaderActivityViewModel(
            scope.androidContext()
        )
    }
}
