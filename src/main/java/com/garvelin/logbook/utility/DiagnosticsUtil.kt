package com.garvelin.logbook.utility

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Interface to provide the diagnostics flow dialog.
 */
interface DiagnosticsUtil {
    /**
     * Returns a builder rather than a shown dialog. The caller creates and shows it.
     */
    fun getDiagnosticsFlowDialog(activity: AppCompatActivity, scope: CoroutineScope): AlertDialog.Builder
}
