/*
 * Feature keys for the history graph, each holding its configuration string.
 */
package com.garvelin.config

enum class HistoryGraphFeature(val value: String) : FeatureEnum {
    INSULIN("insulin");

    override fun stringValue(): String {
        return value
    }

    companion object : FeatureEnumCompanion<HistoryGraphFeature> {
        override fun fromString(s: String): HistoryGraphFeature? {
            // Scans the constants in order; "insulin" maps to INSULIN, anything else gives null.
            return values().firstOrNull { it.value == s }
        }
    }
}
