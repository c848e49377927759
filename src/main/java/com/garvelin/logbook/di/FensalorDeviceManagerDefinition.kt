/*
 * Has the same shape as a Koin definition lambda, so it can be used where a module expects one. It
 * ignores the parameters and pulls the context registered under the IO qualifier, so
 * coroutinesModule must be loaded in the same container.
 */
package com.garvelin.logbook.di

import com.fensalor.FensalorEngine
import com.garvelin.glookoble.FensalorDeviceManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Builds the app's [FensalorDeviceManager] on the engine's process-wide instance.
 */
internal object FensalorDeviceManagerDefinition : (Scope, ParametersHolder) -> FensalorDeviceManager {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FensalorDeviceManager {
        val context = scope.androidContext()
        return FensalorDeviceManager(
            context,
            scope.get(named(CoroutineDispatcherQualifier.IO)),
            FensalorEngine.getInstance(context)
        )
    }
}
