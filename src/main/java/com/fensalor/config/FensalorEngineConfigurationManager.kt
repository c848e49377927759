/*
 * Holds one current engine configuration that callers replace whole or in part; the getter is
 * public, but only the two update methods can assign it.
 */
package com.fensalor.config

/**
 * Class used to store current SDK configuration
 * Upload config, scan limit etc.
 * */
internal class FensalorEngineConfigurationManager {

    var engineConfig: FensalorEngineConfig = FensalorEngineConfig()
        private set

    fun updateConfig(config: FensalorEngineConfig) {
        // All three fields come from the passed config, so the result equals that config.
        engineConfig = engineConfig
            .copy(
                uploadConfig = config.uploadConfig,
                scanLimit = config.scanLimit,
                logLevel = config.logLevel
            )
    }

    fun updateUploadConfig(uploadConfig: FensalorUploadConfig) {
        engineConfig = engineConfig.copy(uploadConfig = uploadConfig)
    }
}
