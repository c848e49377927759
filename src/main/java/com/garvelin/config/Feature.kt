/*
 * Pairs a typed feature key with its on/off flag, using one sealed subclass per app area so a
 * `when` over Feature can cover all six cases.
 */
package com.garvelin.config

sealed class Feature {
    abstract val featureEnum: FeatureEnum
    abstract val flag: FeatureFlag

    /**
     * Each subclass narrows featureEnum to its own area's enum, so a flag cannot be attached to a
     * key from another area.
     */
    data class AddEvent(override val featureEnum: AddEventFeature, override val flag: FeatureFlag) : Feature()
    data class HomeStatsCard(override val featureEnum: HomeStatsCardFeature, override val flag: FeatureFlag) : Feature()
    data class Graphs(override val featureEnum: GraphsFeature, override val flag: FeatureFlag) : Feature()
    data class HistoryList(override val featureEnum: HistoryListFeature, override val flag: FeatureFlag) : Feature()
    data class HistoryGraph(override val featureEnum: HistoryGraphFeature, override val flag: FeatureFlag) : Feature()
    data class Navigation(override val featureEnum: NavigationFeature, override val flag: FeatureFlag) : Feature()
}
