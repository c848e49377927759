/*
 * Contract for handling a deep link carried in an Intent, returning a Boolean result.
 */
package com.garvelin.library.ui

import android.content.Intent

interface DeepLinkProcessor {
    fun processDeepLink(intent: Intent): Boolean
}
