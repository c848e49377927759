/*
 * One error dialog button; type defaults to -1, and a click dismisses the dialog by default.
 */
package com.garvelin.logbook.model


data class ErrorDialogButton(
    val type: Int = -1,
    val text: String,
    val dismissDialogOnClick: Boolean = true,
    val action: () -> Unit
)
