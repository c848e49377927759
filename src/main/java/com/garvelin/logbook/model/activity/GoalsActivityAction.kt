/*
 * Goals screen actions: a plain refresh, or a request carrying the Flow to start.
 */
package com.garvelin.logbook.model.activity

import flow.Flow

sealed class GoalsActivityAction {
    object Refresh : GoalsActivityAction()
    data class StartFlow(val flow: Flow) : GoalsActivityAction()
}
