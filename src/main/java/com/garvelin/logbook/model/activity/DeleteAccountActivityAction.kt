/*
 * Reports the result of an account deletion, where a failure may carry a null error.
 */
package com.garvelin.logbook.model.activity

sealed class DeleteAccountActivityAction {
    object AccountDeleted : DeleteAccountActivityAction()
    class DeletionFailed(val error: Throwable?) : DeleteAccountActivityAction()
}
