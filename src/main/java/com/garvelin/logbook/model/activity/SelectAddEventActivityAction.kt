/*
 * Actions for picking an event to add: launch a quick-add intent for one type, or replace the
 * listed types, each paired with a feature flag.
 */
package com.garvelin.logbook.model.activity

import android.content.Intent
import com.garvelin.library.models.AddEvent
import com.garvelin.config.FeatureFlag

sealed class SelectAddEventActivityAction {
    data class LaunchQuickAdd(val type: AddEvent.Type, val intent: Intent) : SelectAddEventActivityAction()
    data class UpdateListItems(val items: List<Pair<AddEvent.Type, FeatureFlag>>) : SelectAddEventActivityAction()
}
