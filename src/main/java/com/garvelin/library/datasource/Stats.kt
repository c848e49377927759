package com.garvelin.library.datasource

/**
 * Marker of a statistics result (daily averages, the stats computers' per-day results).
 */
interface Stats
