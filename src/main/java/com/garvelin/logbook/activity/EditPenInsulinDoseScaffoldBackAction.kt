/*
 * Back action that forwards to the owner's back-pressed dispatcher; when the owner is null,
 * invoking it does nothing.
 */
package com.garvelin.logbook.activity

import androidx.activity.OnBackPressedDispatcherOwner

internal class EditPenInsulinDoseScaffoldBackAction(
    private val backPressDispatcherOwner: OnBackPressedDispatcherOwner?
) : () -> Unit {

    override fun invoke() {
        backPressDispatcherOwner?.onBackPressedDispatcher?.onBackPressed()
    }
}
