/*
 * Declares setters for restyling a speech view's listening text, ripple background, mic drawable
 * and continue button.
 */
package com.garvelin.ui.views

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes

interface SpeechViewSkinner {
    fun setListeningTextColor(@ColorInt color: Int)
    fun setRippleBackgroundColor(@ColorInt color: Int)
    fun setMicEnabledDrawable(@DrawableRes drawable: Int)
    fun setContinueButtonStyle(@StyleRes style: Int)
}
