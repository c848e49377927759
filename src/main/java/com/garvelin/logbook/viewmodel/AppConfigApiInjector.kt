/*
 * Resolves an AppConfigApi from Koin on each call, so the object can be passed wherever a () ->
 * AppConfigApi supplier is expected. The qualifier and parameters go to Koin unchanged.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.library.servertasks.v3.AppConfigApi
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class AppConfigApiInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AppConfigApi {
    override fun invoke(): AppConfigApi
    {
        return when {
            // A KoinScopeComponent resolves from its own scope. Any other component falls back to
            // the root scope of its Koin instance.
            component is KoinScopeComponent -> component.scope.get(
                clazz = AppConfigApi::class,
                qualifier = qualifier,
                parameters = parameters
            )

            else -> component.getKoin().scopeRegistry.rootScope.get(
                clazz = AppConfigApi::class,
                qualifier =  qualifier,
                parameters = parameters
            )
        }
    }
}
