/*
 * Resolves a DeviceManagerProtocol instance from Koin each time this zero-argument function is
 * invoked. The lookup uses the component's own scope when it is a KoinScopeComponent and the root
 * scope otherwise.
 */
package com.garvelin.logbook.fragment

import com.garvelin.glookoble.DeviceManagerProtocol
import kotlin.jvm.internal.Lambda
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

@OptIn(KoinInternalApi::class)
class DeviceManagerProtocolLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any {
        val scope: Scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        // The qualifier and parameters given at construction, either of which may be null, go
        // straight into this lookup.
        return scope.get(DeviceManagerProtocol::class, qualifier, parameters)
    }
}
