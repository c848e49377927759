package com.fensalor.di

/**
 * Qualifiers for identifying coroutine dispatcher types in Koin DI.
 *
 * These constants are used with `named()` to distinguish between different
 * dispatchers when injecting [kotlin.coroutines.CoroutineContext] instances.
 */
enum class DispatcherQualifier {
    /** I/O dispatcher. */
    IO,
    /** Main-thread dispatcher. */
    Main,
    /** Immediate main-thread dispatcher. */
    MainImmediate,
    /** Default dispatcher. */
    Default
}
