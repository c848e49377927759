package com.garvelin.logbook.viewmodel

import android.content.Context
import android.text.SpannableStringBuilder

import androidx.lifecycle.ViewModel

import com.garvelin.logbook.R
import com.garvelin.util.StringUtility

import app.preferences.AppPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

open class HelpActivityViewModel(protected val context: Context) : ViewModel() {
    private val _isSendingDiagnostics = MutableStateFlow(false)
    val isSendingDiagnostics: StateFlow<Boolean> = _isSendingDiagnostics

    /**
     * Read from AppPreferences once at construction; the setter persists the value before updating
     * the in-memory field.
     */
    var enableCommErrors: Boolean = AppPreferences.isCommError(context)
        set(value) {
            AppPreferences.setCommError(context, value)
            field = value
        }

    var enableMeterAvailable: Boolean = AppPreferences.isMeterAvailable(context)
        set(value) {
            AppPreferences.setMeterAvailable(context, value)
            field = value
        }

    // Whether the help screen shows the two developer toggles above; hidden unless overridden.
    open val isShowingCommErrors: Boolean
        get() = false

    open val isShowingMeterAvailable: Boolean
        get() = false

    open val diagnosticMessage: SpannableStringBuilder
        get() = SpannableStringBuilder()

    /**
     * Defaults to 0, which is not a valid resource ID; subclasses override with a real string
     * resource.
     */
    open val supportUri: Int
        get() = 0

    // No legal text by default; subclasses may append their own.
    open fun appendLegalText(builder: StringBuilder) {}

    fun appendLegalTextGarvelin(builder: StringBuilder) {
        builder.append(context.getString(R.string.email_legal))
    }

    /**
     * Nullable, unlike diagnosticMessage, which always returns a builder.
     */
    val diagnosticMessageGarvelin: SpannableStringBuilder?
        get() = StringUtility.getSpannableWithFormattedRightsReserved(context, R.string.send_diagnostics)

    val supportUriGarvelin: Int
        get() = R.string.logbook_support_url

    /**
     * Only writer of the flow; observers get the read-only isSendingDiagnostics view.
     */
    fun setIsSendingDiagnostics(isSending: Boolean) {
        _isSendingDiagnostics.value = isSending
    }
}
