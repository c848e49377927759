/*
 * Shows an error dialog whose message joins three string resources, the middle one being the
 * support phone number, with each part in its own colour. Unlike the activation code dialog, the
 * number here is not tappable.
 */
package com.garvelin.logbook.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

public class DobActivationCodeNotMatchingDialog {
    private static final String SPACE = " ";

    public static void show(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout root must be a GarvelinTextView for the cast to hold.
        TextView message = (GarvelinTextView) inflater.inflate(R.layout.dialog_text_message, null);

        SpannableString oopsSpan = new SpannableString(context.getString(R.string.activation_code_information_does_not_match));
        SpannableString phoneNumberSpan = new SpannableString(context.getString(R.string.activation_code_garvelin_phone_number));
        SpannableString andPress1Span = new SpannableString(context.getString(R.string.activation_code_and_press_1));

        // The same colour values as the activation code dialog: the outer parts share one, and the
        // number gets the other.
        oopsSpan.setSpan(new ForegroundColorSpan(-11250604), 0, oopsSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneNumberSpan.setSpan(new ForegroundColorSpan(-16346899), 0, phoneNumberSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        andPress1Span.setSpan(new ForegroundColorSpan(-11250604), 0, andPress1Span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((GarvelinTextView)message).setText(TextUtils.concat(oopsSpan, SPACE, phoneNumberSpan, SPACE, andPress1Span));

        AlertDialog.Builder rebuilAlert = new AlertDialog.Builder(context);
        rebuilAlert.setTitle(R.string.error);
        rebuilAlert.setPositiveButton(R.string.ok, null);
        rebuilAlert.setView(message);

        // Showing is posted to the activity's UI thread, or run at once if already on it.
        // Everything above runs on the calling thread.
        context.runOnUiThread(rebuilAlert::show);
    }
}
