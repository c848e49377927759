package com.fensalor.di

import kotlin.coroutines.CoroutineContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import yi.w0_2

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
        w0_2.b()
    }

    single<CoroutineContext>(named(DispatcherQualifier.Main)) {
        w0_2.c()
    }

    // Immediate variant of the main dispatcher
    single<CoroutineContext>(named(DispatcherQualifier.MainImmediate)) {
        w0_2.c().D()
    }

    single<CoroutineContext>(named(DispatcherQualifier.Default)) {
        w0_2.a()
    }
}
