/*
 * Builds a RedesignSyncGlucoseDeviceInformationActivityViewModel for Koin, passing the Android
 * Application from the calling scope.
 */
package com.garvelin.logbook.di

import com.garvelin.logbook.viewmodel.redesign.RedesignSyncGlucoseDeviceInformationActivityViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RedesignSyncGlucoseDeviceInformationActivityViewModelDefinition : (Scope, ParametersHolder) -> RedesignSyncGlucoseDeviceInformationActivityViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RedesignSyncGlucoseDeviceInformationActivityViewModel {
        // Only the Application is resolved, and the ParametersHolder goes unread. Creation fails
        // if Koin was started without an Android application.
        return RedesignSyncGlucoseDeviceInformationActivityViewModel(
            scope.androidApplication(),
        )
    }
}
