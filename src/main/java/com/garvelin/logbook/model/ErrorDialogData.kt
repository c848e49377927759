/*
 * Error dialog content, which has no buttons by default.
 */
package com.garvelin.logbook.model


data class ErrorDialogData(
    val title: String,
    val message: String,
    val buttons: List<ErrorDialogButton> = emptyList()
)
