/*
 * Bundles a StatsBundle with a BaseHomeDataSource so both travel as one value.
 */
package com.garvelin.logbook.model

import com.garvelin.logbook.datasource.BaseHomeDataSource
import com.garvelin.stats.StatsBundle

data class HomeData(
    val statsBundle: StatsBundle,
    val dataSource: BaseHomeDataSource
)
