package com.garvelin.library.servertasks.v3

import callback.ActionCallback

/**
 * Lets callers tell an expired unique code apart from every other failure.
 */
interface PostPatientDetailsTaskApi {
    fun execute(
        uniqueCode: String,
        onSuccess: (PostPatientDetailsTask.ResponseModel) -> Unit,
        onServerError: ActionCallback,
        onCodeExpired: ActionCallback
    )
}
