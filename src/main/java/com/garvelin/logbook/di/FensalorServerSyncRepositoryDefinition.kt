/*
 * Creates the FensalorServerSyncRepositoryImpl from the DeviceManagerProtocol, the IO-qualified
 * CoroutineContext and the Android context. Unlike the migration manager, it gets the IO context.
 * androidContext() needs Koin to have been started with an Android context.
 */
package com.garvelin.logbook.di

import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.library.viewmodel.FensalorServerSyncRepositoryImpl
import kotlin.coroutines.CoroutineContext
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal val FensalorServerSyncRepositoryDefinition: Scope.(ParametersHolder) -> FensalorServerSyncRepositoryImpl = {
    FensalorServerSyncRepositoryImpl(
        get<DeviceManagerProtocol>(),
        get<CoroutineContext>(named(CoroutineDispatcherQualifier.IO)),
        androidContext()
    )
}
