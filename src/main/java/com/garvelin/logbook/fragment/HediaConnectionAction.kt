/*
 * Function object that builds hediaConnectionFlow from the buttons view's context and starts it
 * through FlowCoordinator with that same context.
 */
package com.garvelin.logbook.fragment

import com.garvelin.logbook.flows.hediaConnectionFlow
import com.garvelin.ui.views.HorizontalButtons
import flow.FlowCoordinator

internal class HediaConnectionAction(private val buttons: HorizontalButtons) : () -> Unit {
    override operator fun invoke() {
        FlowCoordinator
            .start(buttons.context.hediaConnectionFlow(buttons.context, true), buttons.context)
    }
}
