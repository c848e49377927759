/*
 * Contract for the patient details request, so callers can depend on it instead of
 * PostPatientDetailsTask.
 */
package com.garvelin.library.servertasks.v3


interface PostPatientDetailsTaskApi {
    fun execute(
        uniqueCode: String,
        onSuccess: (PostPatientDetailsTask.ResponseModel) -> Unit,
        onServerError: () -> Unit,
        onCodeExpired: () -> Unit
    )
}
