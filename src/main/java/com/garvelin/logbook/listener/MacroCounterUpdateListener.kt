/*
 * Callback contract for reacting to an edited event's macro counter change.
 */
package com.garvelin.logbook.listener

import com.garvelin.data.gkmodels.GKEvent

interface MacroCounterUpdateListener {
    fun onUpdateMacroCounter(editedEvent: GKEvent, shouldTrack: Boolean, force: Boolean = false)
}
