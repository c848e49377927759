/*
 * Feature keys for the home stats cards; stringValue and fromString convert between each constant
 * and its configuration string.
 */
package com.garvelin.config

enum class HomeStatsCardFeature(val value: String) : FeatureEnum {
    PEN_INSULIN("penInsulin"),
    PUMP_INSULIN("pumpInsulin"),
    EXERCISE("exercise"),
    FOOD("food"),
    CGM_GLUCOSE("cgmGlucose"),
    BG_GLUCOSE("bgGlucose"),
    WEIGHT("weight"),
    /**
     * This key is snake_case, unlike the camelCase keys above, so lookup succeeds only with that
     * exact spelling.
     */
    BLOOD_PRESSURE("blood_pressure");

    override fun stringValue(): String {
        return value
    }

    companion object : FeatureEnumCompanion<HomeStatsCardFeature> {
        override fun fromString(s: String): HomeStatsCardFeature? {
            // Linear scan returning the first match, or null.
            return values().firstOrNull { it.value == s }
        }
    }
}
