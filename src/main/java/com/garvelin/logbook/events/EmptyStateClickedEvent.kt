package com.garvelin.logbook.events

/**
 * Track event for an empty state.
 * @property emptyState string identifier for each empty state
 */
data class EmptyStateClickedEvent(val emptyState: String)
