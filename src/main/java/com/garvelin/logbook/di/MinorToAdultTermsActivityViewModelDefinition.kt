/*
 * Builds the minor to adult terms view model for Koin, using the Android context from the scope.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.MinorToAdultTermsActivityViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MinorToAdultTermsActivityViewModelDefinition : Function2<Scope, ParametersHolder, MinorToAdultTermsActivityViewModel> {
    /**
     * Lookup parameters are left unused.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder) = MinorToAdultTermsActivityViewModel(scope.androidContext())
}
