/*
 * Feature keys for the history list, with a companion that turns configuration strings back into
 * constants.
 */
package com.garvelin.config

enum class HistoryListFeature(val value: String) : FeatureEnum {
    TEMPO_SMART_BUTTON("tempoSmartButton");

    override fun stringValue(): String {
        return value
    }

    companion object : FeatureEnumCompanion<HistoryListFeature> {
        override fun fromString(s: String): HistoryListFeature? {
            // Only the exact string "tempoSmartButton" matches; other input yields null.
            return values().firstOrNull { it.value == s }
        }
    }
}
