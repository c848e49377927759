/*
 * Reads a title, a date and HTML text for an insulin pen alarm from the launching intent. setUp
 * must run before the fields are read, and the HTML is flattened to plain text.
 */
package com.garvelin.logbook.viewmodel.event

import android.content.Intent
import android.text.Html
import androidx.lifecycle.ViewModel

class InsulinPenAlarmDetailsViewModel : ViewModel() {

    var title: String? = null
        private set

    var date: String? = null
        private set

    var text: String? = null
        private set

    fun setUp(intent: Intent) {
        title = intent.getStringExtra("insulinPenAlarmTitle")
        date = intent.getStringExtra("insulinPenAlarmDate")

        text = Html.fromHtml(
                intent.getStringExtra("insulinPenAlarmText"),
                Html.FROM_HTML_MODE_LEGACY
        ).toString()
    }

}
