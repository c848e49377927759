/*
 * Feature keys for navigation destinations, each constant carrying the string used to name it in
 * configuration.
 */
package com.garvelin.config

enum class NavigationFeature(val value: String) : FeatureEnum {
    DAILY_LOG("dailyLog"),
    CHARTS_AND_GRAPHS("chartsAndGraphs"),
    WEEKLY_OVERVIEW("weeklyOverview"),
    DEVICES("devices"),
    PROVIDER("provider");

    override fun stringValue(): String {
        return value
    }

    companion object : FeatureEnumCompanion<NavigationFeature> {
        override fun fromString(s: String): NavigationFeature? {
            // Case-sensitive match on value, so "DailyLog" returns null while "dailyLog" returns
            // DAILY_LOG.
            return values().firstOrNull { it.value == s }
        }
    }
}
