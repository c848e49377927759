/*
 * Supplies a DeviceManagerProtocol through Koin when invoked. A component that owns a scope
 * resolves from that scope, otherwise the Koin root scope is used, and the optional qualifier and
 * parameters are passed through.
 */
package com.garvelin.logbook.viewmodel.sync

import com.garvelin.glookoble.DeviceManagerProtocol
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [DeviceManagerProtocol] from the component's own scope, or from the root scope.
 */
@OptIn(KoinInternalApi::class)
class SyncSplashViewModelDeviceManagerInject constructor(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Any {
    /**
     * The declared return type is Any, so callers must cast the result.
     */
    override fun invoke(): Any {
        val scope = if(component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(DeviceManagerProtocol::class, qualifier, parameters)
    }
}
