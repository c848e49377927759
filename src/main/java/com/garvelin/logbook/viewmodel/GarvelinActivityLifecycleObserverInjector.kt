/*
 * Adapts the Koin lookup of the activity lifecycle observer into a plain function type. The scope
 * it searches depends on the component it was built with.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.logbook.utility.GarvelinActivityLifecycleObserver
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Supplies a GarvelinActivityLifecycleObserver from Koin each time it is called. The qualifier and
 * parameters are forwarded as given.
 */
@OptIn(KoinInternalApi::class)
class GarvelinActivityLifecycleObserverInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> GarvelinActivityLifecycleObserver {
    /**
     * The KoinInternalApi opt-in on the class covers the scopeRegistry access used in the fallback
     * branch below.
     */
    override fun invoke(): GarvelinActivityLifecycleObserver {
        return when {
            // A KoinScopeComponent resolves from its own scope. Any other KoinComponent resolves
            // from the root scope, so scoped definitions are not visible on that path.
            component is KoinScopeComponent -> component.scope.get(
                clazz = GarvelinActivityLifecycleObserver::class, qualifier = qualifier,
                parameters = parameters
            )
            else -> component.getKoin().scopeRegistry.rootScope.get(
                clazz = GarvelinActivityLifecycleObserver::class,
                qualifier = qualifier,
                parameters = parameters
            )
        }
    }
}
