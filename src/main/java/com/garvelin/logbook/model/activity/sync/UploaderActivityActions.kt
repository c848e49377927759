/*
 * Sealed outcomes of an upload: call error, success, or no internet connection.
 */
package com.garvelin.logbook.model.activity.sync

sealed class UploaderActivityActions {
    object CallError : UploaderActivityActions()
    object Success : UploaderActivityActions()
    object NoInternetConnection : UploaderActivityActions()
}
