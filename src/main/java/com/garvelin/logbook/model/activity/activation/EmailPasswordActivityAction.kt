/*
 * Closed set of results the activity handles: patient details carrying a nullable email, or one of
 * three failures.
 */
package com.garvelin.logbook.model.activity.activation

sealed class EmailPasswordActivityAction {
    data class PatientDetailsReceived(val email: String?) : EmailPasswordActivityAction()
    object ServerError : EmailPasswordActivityAction()
    object CodeExpired : EmailPasswordActivityAction()
    object NoInternetConnection : EmailPasswordActivityAction()
}
