package com.priveren.ddcs.lillydevice.common;

import android.content.Context;

import cache.CacheDatabase;

import javax.inject.Provider;

/**
 * Supplies the CacheDatabase through module.provideRepository, passing the Context that
 * contextProvider yields.
 */
public final class RepositoryProvider implements Provider<CacheDatabase> {
  private final AppModule module;
  private final Provider<Context> contextProvider;

  public RepositoryProvider(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public CacheDatabase get() {
    // Each call invokes provideRepository again; reuse depends on the wrapper that
    // DeviceInjectorImpl puts around this provider.
    return (CacheDatabase) pe.b_2.b(
        module.provideRepository(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RepositoryProvider create(AppModule module, Provider<Context> contextProvider) {
    return new RepositoryProvider(module, contextProvider);
  }
}
