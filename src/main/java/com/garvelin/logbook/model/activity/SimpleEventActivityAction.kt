/*
 * Actions that signal validated input or finish the screen with an intent.
 */
package com.garvelin.logbook.model.activity

import android.content.Intent

sealed class SimpleEventActivityAction {
    class Finish(val intent: Intent) : SimpleEventActivityAction()
    object InputValidated : SimpleEventActivityAction()
}
