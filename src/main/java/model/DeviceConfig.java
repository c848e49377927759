package model;

/**
 * A device's configuration, such as the pen library's InjectorConfig.
 */
public interface DeviceConfig {
}
