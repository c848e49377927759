/*
 * Returns an AlertDialog.Builder that has not been shown, with a title, a message and two buttons.
 * The positive button starts FileUtility.sendDiagnostics in a coroutine of the scope passed in,
 * and the negative button only dismisses.
 */
package com.garvelin.logbook.utility

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.garvelin.localpersistence.util.FileUtility
import com.garvelin.logbook.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Asks before sending the diagnostics; continuing sends them from the caller's scope.
 */
class DiagnosticsUtilImpl : DiagnosticsUtil {
    /**
     * The caller must call show() on the returned builder. If the scope is already cancelled when
     * Continue is tapped, launch never runs its block and nothing is sent.
     */
    override fun getDiagnosticsFlowDialog(activity: AppCompatActivity, scope: CoroutineScope): AlertDialog.Builder =
        AlertDialog.Builder(activity)
            .setTitle(R.string.send_diagnostics_title)
            .setMessage(R.string.send_diagnostics)
            .setPositiveButton(R.string.continue_button) { _, _ ->
                scope.launch { FileUtility.sendDiagnostics(activity) }
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
}
