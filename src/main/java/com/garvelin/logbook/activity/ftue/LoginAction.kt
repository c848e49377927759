/*
 * A sealed set of login outcomes: a progress change, an error with visibility and message, or
 * success carrying a bundle.
 */
package com.garvelin.logbook.activity.ftue

import android.os.Bundle

sealed class LoginAction {
    class StateChange(val inProgress: Boolean) : LoginAction()
    class Error(val errorVisibility: Int, val localizedMessage: String = "") : LoginAction()
    class Success(val bundle: Bundle) : LoginAction()
}
