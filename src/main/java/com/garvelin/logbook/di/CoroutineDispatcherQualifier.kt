package com.garvelin.logbook.di

/**
 * Qualifiers to denote specific CoroutineDispatchers.
 */
enum class CoroutineDispatcherQualifier {
  /** Dispatcher intended for disk/network I/O */
  IO,

  /** Dispatcher intended for UI thread usage */
  Main,

  /** Same as [Main] but with immediate dispatch */
  MainImmediate,

  /** Dispatcher intended for CPU-intensive work */
  Default
}
