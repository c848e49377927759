/*
 * Holds parameters for a pattern statistics request. It chooses a relative URL under "patterns/"
 * from the given model class and keeps the pattern name, device type and data type for the
 * request. Any other class leaves the URL null.
 */
package com.garvelin.serversync

import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay

class PatternsServerSyncParams(clazz: Class<*>, val patternName: String, val deviceType: String, val dataType: String) : NonSsv2SyncParams() {
    init {
        mUrl = getUrl(clazz)
    }

    private fun getUrl(clazz: Class<*>): String? {
        // Example: GKPatternsBestDays gives "patterns/best_days", and GKPatternsTimeOfDay gives
        // "patterns/time_of_days".
        return when (clazz) {
            GKPatternsBestDays::class.java -> "$SERVER_STATS_BASE_URL${"best_days"}"
            GKPatternsSummaryStatements::class.java -> "$SERVER_STATS_BASE_URL${"summary_statements"}"
            GKPatternsTimeOfDay::class.java -> "$SERVER_STATS_BASE_URL${"time_of_days"}"
            else -> null
        }
    }

    companion object {
        private const val SERVER_STATS_BASE_URL = "patterns/"
    }
}
