/*
 * Sealed set of commands that logbook activities share. Most of them carry the data needed to show
 * a dialog, show a snackbar or open a URL.
 */
package com.garvelin.logbook.model.activity

import android.content.Intent
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.logbook.model.ErrorDialogData
import com.garvelin.ui.model.GarvelinSnackBar

sealed class LogbookBaseActivityAction {
    data class ShowErrorDialog(val errorDialogData: ErrorDialogData) : LogbookBaseActivityAction()
    data class OpenUrl(val url: String) : LogbookBaseActivityAction()
    data class ShowSnackBar(val snackBar: GarvelinSnackBar) : LogbookBaseActivityAction()
    /**
     * A singleton with no payload, matched with is or ==.
     */
    object OpenDeviceList : LogbookBaseActivityAction()
    /**
     * A plain class, not a data class, so instances compare by identity and get no generated copy
     * or toString.
     */
    class ProcessFensalorPendingIntent(
        val fensalorDeviceData: FensalorDeviceData,
        val eventType: String,
        val intent: Intent
    ) : LogbookBaseActivityAction()
}
