/*
 * Supplies a GKGetCountriesTask from Koin on every invoke. The scope is chosen from the kind of
 * component passed in, and the qualifier and parameters go through unchanged.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.library.servertasks.GKGetCountriesTask
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class GKGetCountriesTaskInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> GKGetCountriesTask {
    override fun invoke(): GKGetCountriesTask
    {
        return when {
            // The scope check runs on every call. A KoinScopeComponent uses its own scope, and
            // anything else uses the root scope registered with its Koin instance.
            component is KoinScopeComponent -> component.scope.get(
                clazz = GKGetCountriesTask::class,
                qualifier = qualifier,
                parameters = parameters
            )

            else -> component.getKoin().scopeRegistry.rootScope.get(
                clazz = GKGetCountriesTask::class,
                qualifier =  qualifier,
                parameters = parameters
            )
        }
    }
}
