/*
 * Registers each qualifier as a singleton for one standard dispatcher. Classes then ask Koin for
 * named(...) instead of referring to Dispatchers directly, so a different dispatcher can be bound
 * in one place.
 */
package com.garvelin.logbook.di

import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import kotlin.coroutines.CoroutineContext

/**
 * Provides one [CoroutineContext] for each [CoroutineDispatcherQualifier].
 */
val coroutinesModule: Module = module {
    single<CoroutineContext>(named(CoroutineDispatcherQualifier.IO)) { Dispatchers.IO }
    single<CoroutineContext>(named(CoroutineDispatcherQualifier.Main)) { Dispatchers.Main }
    // Main.immediate runs at once when the caller is already on the main thread, instead of
    // posting.
    single<CoroutineContext>(named(CoroutineDispatcherQualifier.MainImmediate)) { Dispatchers.Main.immediate }
    single<CoroutineContext>(named(CoroutineDispatcherQualifier.Default)) { Dispatchers.Default }
}
