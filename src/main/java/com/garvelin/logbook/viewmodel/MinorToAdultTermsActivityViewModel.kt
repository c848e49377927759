/*
 * Builds two consent lines with a highlighted section and turns a link into a view intent.
 * openLink checks whether any installed activity can handle that intent and posts either an open
 * action or an error action to the action LiveData for the screen to act on.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.MinorToAdultTermsActivityAction
import com.garvelin.util.StringUtility

class MinorToAdultTermsActivityViewModel (val context: Context): ViewModel() {

    private val _action = MutableLiveData<MinorToAdultTermsActivityAction>()
    val action: LiveData<MinorToAdultTermsActivityAction> = _action

    /**
     * A getter, so the color is looked up from the current context on every access.
     */
    private val blueColor get() = ContextCompat.getColor(context, R.color.actionPrimary)

    private fun getLinkViewIntent(link: String): Intent {
        return Intent(Intent.ACTION_VIEW, Uri.parse(link))
    }

    val personalInfoText
        get() = StringUtility.colorSectionOfText(context.getString(R.string.check_personal_information), blueColor, context.getString(R.string.privacy_notice))

    val termsText
        get() = StringUtility.colorSectionOfText(context.getString(R.string.i_agree_to_garvelin_terms), blueColor, context.getString(R.string.terms_of_use))

    fun openLink(link: String): Intent {
        val viewIntent = getLinkViewIntent(link)
        // resolveActivity returns null when no installed activity handles ACTION_VIEW for this
        // URI, so the error action is posted instead.
        if (viewIntent.resolveActivity(context.packageManager) != null) {
            // postValue can be called from any thread and is delivered later on the main thread;
            // if several values are posted before then, only the last is dispatched.
            _action.postValue(MinorToAdultTermsActivityAction.OpenLink(viewIntent))
        } else {
            _action.postValue(MinorToAdultTermsActivityAction.ShowOpenLinkError)
        }
        // The intent is returned in both cases, even when no activity can open it.
        return viewIntent
    }
}
