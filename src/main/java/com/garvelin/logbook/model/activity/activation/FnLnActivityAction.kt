/*
 * Closed set of results the activity handles: patient details with a required first name and
 * nullable last name, or three failures.
 */
package com.garvelin.logbook.model.activity.activation

sealed class FnLnActivityAction {
    data class PatientDetailsReceived(val firstName: String, val lastName: String?) : FnLnActivityAction()
    object ServerError : FnLnActivityAction()
    object CodeExpired : FnLnActivityAction()
    object NoInternetConnection : FnLnActivityAction()
}
