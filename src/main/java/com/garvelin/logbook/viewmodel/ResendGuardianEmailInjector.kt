/*
 * Supplies a ResendGuardianEmail task from Koin each time it is invoked. Scope selection depends
 * on whether the held component carries its own scope.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.library.servertasks.v3.ResendGuardianEmail
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class ResendGuardianEmailInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> ResendGuardianEmail {
    override fun invoke(): ResendGuardianEmail
    {
        return when {
            // Components with a scope resolve from it. All others go to the root scope via the
            // scope registry, and the qualifier and parameters are forwarded in both branches.
            component is KoinScopeComponent -> component.scope.get(
                clazz = ResendGuardianEmail::class,
                qualifier = qualifier,
                parameters = parameters
            )

            else -> component.getKoin().scopeRegistry.rootScope.get(
                clazz = ResendGuardianEmail::class,
                qualifier =  qualifier,
                parameters = parameters
            )
        }
    }
}
