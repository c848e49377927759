/*
 * Gives out a PartnerConsentsApi from Koin each time the object is invoked as a function. The
 * scope searched follows the type of the component it holds.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.library.servertasks.v3.PartnerConsentsApi
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class PartnerConsentsApiInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> PartnerConsentsApi {
    override fun invoke(): PartnerConsentsApi
    {
        return when {
            // A component with its own scope resolves there. Otherwise the root scope is used,
            // with the same qualifier and parameters in both branches.
            component is KoinScopeComponent -> component.scope.get(
                clazz = PartnerConsentsApi::class,
                qualifier = qualifier,
                parameters = parameters
            )

            else -> component.getKoin().scopeRegistry.rootScope.get(
                clazz = PartnerConsentsApi::class,
                qualifier =  qualifier,
                parameters = parameters
            )
        }
    }
}
