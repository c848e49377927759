package com.garvelin.config

/**
 * Interface to implement by any component which has configurable features
 */
interface Configurable {
    /**
     * Apply the passed AppConfig to the current component so it works as configured
     * @param config AppConfig containing the configured features
     */
    fun applyConfig(config: AppConfig)
}
