/*
 * Sets an RxBleClient and a Context on an AbstractBleDevice. The Builder requires an AppModule.
 * initialize wraps both providers in DoubleCheck, so each value is created on first use and then
 * reused. As a result, every device injected by one injector shares the same client and context.
 */
package com.priveren.ddcs.lillydevice.common;

import android.content.Context;

import com.polidea.rxandroidble2.RxBleClient;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DeviceInjectorImpl implements DeviceInjector {
    private Provider<Context> contextProvider;

    private Provider<RxBleClient> repositoryProvider;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The client provider receives the cached context provider, so building the client reuses that
     * same Context.
     */
    private void initialize(final Builder builder) {
        this.contextProvider =
                DoubleCheck.provider(ContextProvider.create(builder.module));

        this.repositoryProvider =
                DoubleCheck.provider(RepositoryProvider.create(builder.module, contextProvider));
    }

    /**
     * The client is requested before the context, so the first injection creates both.
     */
    private AbstractBleDevice injectFields(AbstractBleDevice instance) {
        DeviceFieldSetters.setDeviceClient(instance, repositoryProvider.get());
        DeviceFieldSetters.setContext(instance, contextProvider.get());
        return instance;
    }

    @Override
    public void injectMembers(AbstractBleDevice object) {
        injectFields(object);
    }

    public static final class Builder {
        private AppModule module;

        public DeviceInjector build() {
            // Example: builder().build() without appModule throws IllegalStateException, while
            // appModule(null) fails earlier with a NullPointerException.
            if (module == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName()
                        + " must be set");
            }
            return new DeviceInjectorImpl(this);
        }

        public Builder appModule(AppModule module) {
            this.module = Preconditions.checkNotNull(module);
            return this;
        }

        private Builder() {
        }
    }

    private DeviceInjectorImpl(Builder builder) {
        initialize(builder);
    }
}
