package com.garvelin.logbook.events

/**
 * Track event emitted when a user selects a timeframe on the charts.
 * @property dateRange the selected date range
 */
data class NovoTimeFrameEvent(val dateRange: Int)
