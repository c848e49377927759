/*
 * Launches the ways to reach support: an email chooser, a dialer for the first-run number, and a
 * retry dialog whose second button reaches support. Email goes through getSupportEmailIntent,
 * which builds the message, then sendSupportEmail, which launches it. The dialog picks its support
 * action from the stored user's country.
 */
package com.garvelin.library.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.garvelin.data.models.Country
import com.garvelin.data.util.isFromUsa
import com.garvelin.library.R
import app.preferences.AppPreferences

object SupportUtility {

    const val SUPPORT_PHONE_NUMBER = "tel:1-800-555-0199"
    const val SUPPORT_PHONE_NUMBER_FTUE = "(555) 555\u20130142"

    @JvmStatic
    fun emailSupport(context: Context, message: String?) {
        sendSupportEmail(context, getSupportEmailIntent(context, message))
    }

    private fun getSupportEmailIntent(
        context: Context,
        message: String?
    ): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        // The single recipient is looked up through Country, and EXTRA_EMAIL expects an array of
        // addresses.
        val receivers = arrayOf(Country.getSupportEmail(context))
        val subject = context.getString(R.string.email_subject)
        intent.putExtra(Intent.EXTRA_EMAIL, receivers)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.type = context.getString(R.string.mime_text_plain)
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message)
        }
        return intent
    }

    private fun sendSupportEmail(context: Context, intent: Intent) {
        // A missing email client surfaces as ActivityNotFoundException and is reported with a
        // short toast instead of crashing.
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_send_prompt)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.email_no_client, Toast.LENGTH_SHORT).show()
        }
    }

    fun getFtuePhoneIntent(): Intent {
        return Intent(Intent.ACTION_DIAL).apply {
            // The first-run constant holds no scheme, unlike SUPPORT_PHONE_NUMBER, so "tel:" is
            // added here, and ACTION_DIAL only prefills the dialer.
            data = Uri.parse("tel:$SUPPORT_PHONE_NUMBER_FTUE")
        }
    }

    fun showTryAgainContactSupportDialog(
        activity: Activity,
        title: Int,
        message: Int,
        isCancelable: Boolean = true,
        tryAgainCallback: () -> Unit
    ): AlertDialog? {
        // A finishing activity gets no dialog and the call returns null; otherwise the shown
        // dialog is returned.
        if (!activity.isFinishing) {
            val user = AppPreferences.getGKUser(activity)
            // Users passing isFromUsa get a call label and a dialer intent, and others get a
            // contact label and a browser intent for the support URL, so the label always matches
            // the action.
            val intentName = if (user.isFromUsa()) R.string.call_support else R.string.contact_support
            val intent = if (user.isFromUsa()) {
                Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse(SUPPORT_PHONE_NUMBER)
                }
            } else {
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(activity.getString(R.string.support_url))
                }
            }
            return AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(R.string.try_again) { _, _ -> tryAgainCallback.invoke() }
                .setNegativeButton(intentName) { _, _ ->
                    try {
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No app on the device can handle the dialer or browser intent.
                    }
                }
                .show()
        }
        return null
    }
}
