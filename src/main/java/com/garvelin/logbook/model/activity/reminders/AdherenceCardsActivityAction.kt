/*
 * Closed set of commands the adherence cards screen reacts to, covering navigation, testing
 * prompts, quantity errors, keyboard hiding and info pages.
 */
package com.garvelin.logbook.model.activity.reminders

import com.garvelin.mids.core.MidsManager

sealed class AdherenceCardsActivityAction {
    object ShowNext : AdherenceCardsActivityAction()
    object PromptForTesting : AdherenceCardsActivityAction()
    /**
     * Pairs the manager with the entered quantity found outside its safe dose, so the handler has
     * both to report.
     */
    data class MidsOutsideSafeDose(val mids: MidsManager, val quantity: Float) : AdherenceCardsActivityAction()
    object SetQuantityError : AdherenceCardsActivityAction()
    data class DisplayPiPage(val title: String) : AdherenceCardsActivityAction()
    object FinishAdherenceCardsActivity : AdherenceCardsActivityAction()
    object HideKeyboard : AdherenceCardsActivityAction()
}
