/*
 * Creates the FensalorDeviceMigrationManager from the Main-qualified CoroutineContext and a
 * DeviceManagerProtocol. Within fensalorModule that protocol resolves to the FensalorDeviceManager
 * singleton, so that singleton must be registered too.
 */
package com.garvelin.logbook.di

import com.garvelin.devicesync.fensalor.FensalorDeviceMigrationManager
import com.garvelin.glookoble.DeviceManagerProtocol
import kotlin.coroutines.CoroutineContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal val FensalorDeviceMigrationManagerDefinition: Scope.(ParametersHolder) -> FensalorDeviceMigrationManager = {
    FensalorDeviceMigrationManager(
        get<CoroutineContext>(named(CoroutineDispatcherQualifier.Main)),
        get<DeviceManagerProtocol>()
    )
}
