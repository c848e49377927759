/*
 * Looks up feature flags in a flat map whose keys are underscore-separated paths, such as
 * "home_statsCard_food". Each typed accessor maps its Feature subclass to a path prefix with
 * getPathForClass. featuresForPath then keeps the keys under that prefix and strips the prefix
 * off. The accessor turns the remaining names into a visibility, a flag, typed Feature objects or
 * an enum-to-flag map, and a name with no entry counts as ENABLED for flags and visibility.
 */
package com.garvelin.config

import android.view.View
import java.io.Serializable
import kotlin.math.min

class AppConfig(
    val availableFeatures: Map<String, FeatureFlag>,
    val deviceFeatures: DevicesFeatures
) : Serializable {

    /**
     * Splits every key on the delimiter and narrows the list one component at a time, so a key
     * survives only if it has at least as many segments as components and matches each one at the
     * same position. For ("home","statsCard") and "home_statsCard_food", index is min(2, 2) = 2,
     * giving "food" with its flag. A key equal to the whole path, such as "home_statsCard", keeps
     * its last segment, since min(2, 1) = 1. With no components nothing is filtered, and every key
     * comes back whole.
     */
    fun featuresForPath(vararg components: String): List<Pair<String, FeatureFlag>> {
        var entriesList = availableFeatures.keys.map { it.split(PATH_DELIMITER) }
        components.forEachIndexed { index, component ->
            entriesList = entriesList
                .filter { it.size >= components.size && it[index] == component }
        }

        return entriesList.map {
            val index = min(components.size, it.size - 1)
            // Rejoining the split parts with the same delimiter rebuilds the original key, so the
            // !! lookup finds an entry.
            it.subList(index, it.size).joinToString(PATH_DELIMITER.toString()) to availableFeatures[it.joinToString(PATH_DELIMITER.toString())]!!
        }
    }

    /**
     * Gives View.GONE only when a matching entry exists with a flag other than ENABLED. A missing
     * entry gives View.VISIBLE. Elvis binds tighter than !=, so the default is applied before the
     * comparison.
     */
    inline fun <reified T : Feature> getFeatureVisibility(enum: FeatureEnum): Int {
        val path = getPathForClass(T::class.java).toTypedArray()
        val isDisabled = featuresForPath(*path).firstOrNull { it.first == enum.stringValue() }?.second
            ?: FeatureFlag.ENABLED != FeatureFlag.ENABLED

        return if (isDisabled) View.GONE else View.VISIBLE
    }

    inline fun <reified T : Feature> getFeatureFlag(enum: FeatureEnum): FeatureFlag {
        val path = getPathForClass(T::class.java).toTypedArray()
        // enum.stringValue() is matched against the stripped remainder, so for HomeStatsCard it
        // must equal "food", not the full key. The first match wins.
        val flag = featuresForPath(*path).firstOrNull { it.first == enum.stringValue() }?.second ?: FeatureFlag.ENABLED

        return flag
    }

    /**
     * Each remaining name is parsed by the enum type belonging to T, and any name that fromString
     * cannot parse is dropped. A T with no branch here yields an empty list.
     */
    inline fun <reified T : Feature> getFeatureList(): List<T> {
        val path = getPathForClass(T::class.java).toTypedArray()
        var features: List<Feature> = emptyList()

        featuresForPath(*path).forEach { (feature, flag) ->
            when (T::class.java) {
                Feature.AddEvent::class.java -> AddEventFeature.fromString(
                    feature
                )?.let { features += Feature.AddEvent(it, flag) }
                Feature.HomeStatsCard::class.java -> HomeStatsCardFeature.fromString(feature)?.let { features += Feature.HomeStatsCard(it, flag) }
                Feature.Navigation::class.java -> NavigationFeature.fromString(feature)?.let { features += Feature.Navigation(it, flag) }
                Feature.Graphs::class.java -> GraphsFeature.fromString(feature)?.let { features += Feature.Graphs(it, flag) }
                Feature.HistoryGraph::class.java -> HistoryGraphFeature.fromString(feature)?.let { features += Feature.HistoryGraph(it, flag) }
                Feature.HistoryList::class.java -> HistoryListFeature.fromString(feature)?.let { features += Feature.HistoryList(it, flag) }
            }
        }

        return features as List<T>
    }
    /**
     * Builds the same Feature objects as getFeatureList, then keys them by featureEnum. If two
     * entries share an enum, associate keeps the later one.
     */
    inline fun <reified T : Feature> getFeatureMap(): Map<FeatureEnum, FeatureFlag> {
        val path = getPathForClass(T::class.java).toTypedArray()
        var featuresList: List<Feature> = emptyList()

        featuresForPath(*path).forEach { (feature, flag) ->
            when (T::class.java) {
                Feature.AddEvent::class.java -> AddEventFeature.fromString(
                    feature
                )?.let { featuresList += Feature.AddEvent(it, flag) }
                Feature.HomeStatsCard::class.java -> HomeStatsCardFeature.fromString(feature)?.let { featuresList += Feature.HomeStatsCard(it, flag) }
                Feature.Navigation::class.java -> NavigationFeature.fromString(feature)?.let { featuresList += Feature.Navigation(it, flag) }
                Feature.Graphs::class.java -> GraphsFeature.fromString(feature)?.let { featuresList += Feature.Graphs(it, flag) }
                Feature.HistoryGraph::class.java -> HistoryGraphFeature.fromString(feature)?.let { featuresList += Feature.HistoryGraph(it, flag) }
                Feature.HistoryList::class.java -> HistoryListFeature.fromString(feature)?.let { featuresList += Feature.HistoryList(it, flag) }
            }
        }

        return featuresList.associate { it.featureEnum to it.flag }
    }

    /**
     * EMPTY lists no device ids but sets allDevicesAvailable to true.
     */
    data class DevicesFeatures(val availableDeviceIds: List<String>, val allDevicesAvailable: Boolean) : Serializable {
        companion object {
            val EMPTY = DevicesFeatures(emptyList(), true)
        }
    }

    /**
     * Each path must match the leading key segments in the map. An unlisted class gets an empty
     * path, which makes featuresForPath return every key unstripped. The function is public
     * because the public inline accessors call it.
     */
    fun getPathForClass(clazz: Class<out Feature>): List<String> {
        return when (clazz) {
            Feature.AddEvent::class.java -> listOf(ADD_EVENT_FEATURE)
            Feature.HomeStatsCard::class.java -> listOf(HOME_PATH, STATS_CARD_PATH)
            Feature.Navigation::class.java -> listOf(HOME_PATH, NAVIGATION_FEATURE)
            Feature.Graphs::class.java -> listOf(GRAPHS_FEATURE)
            Feature.HistoryGraph::class.java -> listOf(HISTORY_FEATURE, GRAPH_FEATURE)
            Feature.HistoryList::class.java -> listOf(HISTORY_FEATURE, LIST_PATH, ALL_PATH)
            else -> emptyList()
        }
    }

    /**
     * None of these segment values may contain the delimiter, or featuresForPath would split it
     * into two segments.
     */
    companion object {
        const val ADD_EVENT_FEATURE = "addEvent"
        const val HOME_PATH = "home"
        const val STATS_CARD_PATH = "statsCard"
        const val NAVIGATION_FEATURE = "navigation"
        const val GRAPHS_FEATURE = "graphs"
        const val HISTORY_FEATURE = "history"
        const val GRAPH_FEATURE = "graph"
        const val LIST_PATH = "list"
        const val ALL_PATH = "all"

        private const val PATH_DELIMITER = '_'

        /**
         * Default AppConfig, with every known feature enabled and all devices available.
         */
        val defaultConfig = AppConfig(
            mapOf(
                "addEvent_addA1c" to FeatureFlag.ENABLED,
                "addEvent_addBloodPressure" to FeatureFlag.ENABLED,
                "addEvent_addExercise" to FeatureFlag.ENABLED,
                "addEvent_addFood" to FeatureFlag.ENABLED,
                "addEvent_addInsulin" to FeatureFlag.ENABLED,
                "addEvent_addMedication" to FeatureFlag.ENABLED,
                "addEvent_addNotes" to FeatureFlag.ENABLED,
                "addEvent_addWeight" to FeatureFlag.ENABLED,
                "home_statsCard_penInsulin" to FeatureFlag.ENABLED,
                "home_statsCard_pumpInsulin" to FeatureFlag.ENABLED,
                "home_statsCard_exercise" to FeatureFlag.ENABLED,
                "home_statsCard_food" to FeatureFlag.ENABLED,
                "home_statsCard_cgmGlucose" to FeatureFlag.ENABLED,
                "home_statsCard_bgGlucose" to FeatureFlag.ENABLED,
                "home_navigation_dailyLog" to FeatureFlag.ENABLED,
                "home_navigation_chartsAndGraphs" to FeatureFlag.ENABLED,
                "home_navigation_weeklyOverview" to FeatureFlag.ENABLED,
                "home_navigation_devices" to FeatureFlag.ENABLED,
                "home_navigation_provider" to FeatureFlag.ENABLED,
                "graphs_chartInsulin" to FeatureFlag.ENABLED,
                "history_graph_insulin" to FeatureFlag.ENABLED,
                "history_list_all_tempoSmartButton" to FeatureFlag.ENABLED
            ),
            DevicesFeatures.EMPTY
        )
    }
}
