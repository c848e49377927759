/*
 * Checks how AppConfig, parsed by Gson from JSON, answers feature queries for each area type.
 * Flags are keyed by strings made of an area prefix and a feature name. The tests read single
 * flags, the View visibility each flag implies, the per-area map of named features, and a per-area
 * list. Features the JSON omits or names it cannot match are covered too.
 */
package com.garvelin.config

import android.view.View
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {

    /**
     * The JSON names two addEvent features, one nested homeStatsCard feature and one historyGraph
     * name no enum knows; addEvent_addWeight is absent.
     */
    private val config = Gson().fromJson(
        """{"availableFeatures": {
              "addEvent_addFood": "disabled_for_study",
              "addEvent_addNotes": "enabled",
              "home_statsCard_penInsulin": "disabled_for_study",
              "history_graph_unknownThing": "enabled"},
            "deviceFeatures": {"availableDeviceIds": ["VERIO"], "allDevicesAvailable": false}}""",
        AppConfig::class.java
    )

    @Test
    fun serverFlagsDecideWhichFeaturesShow() {
        assertEquals(FeatureFlag.DISABLED_FOR_STUDY, config.getFeatureFlag<Feature.AddEvent>(AddEventFeature.ADD_FOOD))
        // DISABLED_FOR_STUDY turns into View.GONE, so the feature's view is hidden.
        assertEquals(View.GONE, config.getFeatureVisibility<Feature.AddEvent>(AddEventFeature.ADD_FOOD))
        // a feature the server does not name stays enabled
        assertEquals(View.VISIBLE, config.getFeatureVisibility<Feature.AddEvent>(AddEventFeature.ADD_WEIGHT))
        // The AddEvent map holds only the two addEvent keys the JSON names; the absent ADD_WEIGHT
        // has no entry even though its visibility defaults to VISIBLE.
        assertEquals(
            mapOf<FeatureEnum, FeatureFlag>(
                AddEventFeature.ADD_FOOD to FeatureFlag.DISABLED_FOR_STUDY,
                AddEventFeature.ADD_NOTES to FeatureFlag.ENABLED
            ),
            config.getFeatureMap<Feature.AddEvent>()
        )
    }

    @Test
    fun nestedPathsAndUnknownNamesAreResolvedPerArea() {
        // The multi-part key home_statsCard_penInsulin resolves through the HomeStatsCard area to
        // PEN_INSULIN.
        assertEquals(FeatureFlag.DISABLED_FOR_STUDY, config.getFeatureFlag<Feature.HomeStatsCard>(HomeStatsCardFeature.PEN_INSULIN))
        // a name no enum knows is dropped from the list
        assertEquals(emptyList<Feature.HistoryGraph>(), config.getFeatureList<Feature.HistoryGraph>())
    }
}
