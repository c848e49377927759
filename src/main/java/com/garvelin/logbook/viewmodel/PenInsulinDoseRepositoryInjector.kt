/*
 * Resolves the PenInsulinDoseRepository from Koin on each invoke, so holders can treat it as a ()
 * -> PenInsulinDoseRepository. The qualifier and parameters are forwarded as given.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.library.ui.PenInsulinDoseRepository
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class PenInsulinDoseRepositoryInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> PenInsulinDoseRepository {
    override fun invoke(): PenInsulinDoseRepository
    {
        return when {
            // A KoinScopeComponent resolves from its own scope. Any other component resolves from
            // its Koin instance's root scope, so scoped definitions are only reachable on the
            // first path.
            component is KoinScopeComponent -> component.scope.get(
                clazz = PenInsulinDoseRepository::class,
                qualifier = qualifier,
                parameters = parameters
            )

            else -> component.getKoin().scopeRegistry.rootScope.get(
                clazz = PenInsulinDoseRepository::class,
                qualifier =  qualifier,
                parameters = parameters
            )
        }
    }
}
