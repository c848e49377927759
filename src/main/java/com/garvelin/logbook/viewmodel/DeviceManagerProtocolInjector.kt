/*
 * Wraps a Koin lookup of DeviceManagerProtocol in a function type, so each invoke returns whatever
 * Koin resolves at that moment. The component given at construction decides which scope is
 * searched.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.glookoble.DeviceManagerProtocol
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class DeviceManagerProtocolInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> DeviceManagerProtocol {
    override fun invoke(): DeviceManagerProtocol {
        return when {
            // A scoped component reads from its own scope. Otherwise the lookup goes to the root
            // scope of the component's Koin instance, with the same qualifier and parameters.
            component is KoinScopeComponent -> component.scope.get(
                clazz = DeviceManagerProtocol::class, qualifier = qualifier,
                parameters = parameters
            )
            else -> component.getKoin().scopeRegistry.rootScope.get(
                clazz = DeviceManagerProtocol::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }
}
