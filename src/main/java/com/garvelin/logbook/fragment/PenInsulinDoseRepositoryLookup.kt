/*
 * Acts as a function object that looks up a PenInsulinDoseRepository from Koin every time it is
 * invoked. It uses the component's own scope when the component is a KoinScopeComponent, and
 * otherwise the Koin root scope. In both cases it passes the stored qualifier and parameters.
 */
package com.garvelin.logbook.fragment

import com.garvelin.library.ui.PenInsulinDoseRepository
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * The opt-in permits use of Koin declarations marked KoinInternalApi, such as the scope registry
 * accessed below.
 */
@OptIn(KoinInternalApi::class)
class PenInsulinDoseRepositoryLookup(private val component: KoinComponent,
                                     private val qualifier: Qualifier?,
                                     private val parameters: ParametersDefinition?) : () -> PenInsulinDoseRepository {
    /**
     * No result is cached here, so each call performs a new Koin lookup. Whether the same instance
     * comes back depends on how the repository is declared in Koin.
     */
    override fun invoke(): PenInsulinDoseRepository = when(component) {
        is KoinScopeComponent -> {
            component.scope.get(clazz = PenInsulinDoseRepository::class,
                    qualifier = qualifier,
                    parameters = parameters)
        }
        else -> {
            component.getKoin().scopeRegistry.rootScope.get(clazz = PenInsulinDoseRepository::class,
                    qualifier = qualifier,
                    parameters = parameters)
        }
    }
}
