/*
 * Each get() has the module build a new client from the application context. DeviceInjectorImpl
 * wraps this provider in DoubleCheck, so one client is made per injector. A null result throws a
 * NullPointerException with the message below.
 */
package com.priveren.ddcs.lillydevice.common;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the RxBleClient through module.provideRepository, passing the Context that
 * contextProvider yields.
 */
public final class RepositoryProvider implements Provider<RxBleClient> {
  private final AppModule module;
  private final Provider<Context> contextProvider;

  public RepositoryProvider(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public RxBleClient get() {
    return Preconditions.checkNotNull(
        module.provideRepository(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RepositoryProvider create(AppModule module, Provider<Context> contextProvider) {
    return new RepositoryProvider(module, contextProvider);
  }
}
