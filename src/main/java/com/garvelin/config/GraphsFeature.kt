/*
 * Feature keys for the graphs area, each paired with the string its companion matches against.
 */
package com.garvelin.config

enum class GraphsFeature(val value: String) : FeatureEnum {
    CHART_INSULIN("chartInsulin");

    override fun stringValue(): String {
        return value
    }

    companion object : FeatureEnumCompanion<GraphsFeature> {
        override fun fromString(s: String): GraphsFeature? {
            // Exact, case-sensitive comparison; an unmatched string returns null rather than
            // throwing.
            return values().firstOrNull { it.value == s }
        }
    }
}
