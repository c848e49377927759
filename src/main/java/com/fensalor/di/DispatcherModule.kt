package com.fensalor.di

import kotlin.coroutines.CoroutineContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import kotlinx.coroutines.Dispatchers

/**
 * Koin DI module for coroutine dispatchers.
 *
 * Provides one [CoroutineContext] singleton for each [DispatcherQualifier]:
 * - [DispatcherQualifier.IO]
 * - [DispatcherQualifier.Main]
 * - [DispatcherQualifier.MainImmediate]
 * - [DispatcherQualifier.Default]
 */
val dispatcherModule = module {

    // Each binding is created once on first request and shared; the qualifier keeps these four
    // CoroutineContext bindings of the same type apart.
    single<CoroutineContext>(named(DispatcherQualifier.IO)) {
        Dispatchers.IO
    }

    single<CoroutineContext>(named(DispatcherQualifier.Main)) {
        Dispatchers.Main
    }

    // Immediate variant of the main dispatcher
    single<CoroutineContext>(named(DispatcherQualifier.MainImmediate)) {
        Dispatchers.Main.immediate
    }

    single<CoroutineContext>(named(DispatcherQualifier.Default)) {
        Dispatchers.Default
    }
}
