/*
 * Actions for the minor-to-adult terms screen: launch the Intent for a link, or show an error
 * about opening it.
 */
package com.garvelin.logbook.model.activity

import android.content.Intent

sealed class MinorToAdultTermsActivityAction {
    data class OpenLink(val intent: Intent) : MinorToAdultTermsActivityAction()
    object ShowOpenLinkError : MinorToAdultTermsActivityAction()
}
