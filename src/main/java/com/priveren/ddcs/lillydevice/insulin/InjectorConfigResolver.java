package com.priveren.ddcs.lillydevice.insulin;

import android.util.Log;

import java.util.Objects;

/**
 * Resolver of available device configuration.
 * Provides method to resolve device configuration
 * from a given identifier.
 *
 */
public abstract class InjectorConfigResolver {

    private static final String TAG = "e";

    /**
     * Resolve DeviceConfig for a device with a specified identifier.
     *
     * @param identifier Identifier for
     *                   the device. For now, BLE device name can be used.
     * @return Injector configuration profile for a device with a specified identifier.
     */
    static InjectorConfig resolve(String identifier) {
        Objects.requireNonNull(identifier, "identifier must not be null");
        // matches() must cover the whole lowercased name. The Tempo pattern is tried before the
        // llytp pattern. Names matching neither fall back to the V5 default after an error is
        // logged.
        if (identifier.toLowerCase().matches("^tempo.*|^tp.*")) {
            return InjectorConfig.getTempoSmartButtonV5Config();
        }
        if(identifier.toLowerCase().matches("^llytp.*")){
            return InjectorConfig.getTempoPenV6Config();
        }
        Log.e(TAG,"No injector config found to match the identifier. Returning default injector config.");
        return InjectorConfig.getDefault();
    }
}
