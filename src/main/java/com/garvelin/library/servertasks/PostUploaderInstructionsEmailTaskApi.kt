/*
 * Declares requesting the uploader instructions email for guids, with success and server-error
 * callbacks.
 */
package com.garvelin.library.servertasks

interface PostUploaderInstructionsEmailTaskApi {
    fun execute(
        guids: Array<String>,
        onSuccess: (PostUploaderInstructionsEmailTask.ResponseModel) -> Unit,
        onServerError: () -> Unit
    )
}
