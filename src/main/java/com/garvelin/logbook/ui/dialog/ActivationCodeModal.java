/*
 * Shows an alert dialog explaining how to get an activation code by phone. The support number
 * comes from a string resource and is used twice: it is shown inside a three-part coloured message
 * and dialled when that message is tapped.
 */
package com.garvelin.logbook.ui.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.logbook.R;

public class ActivationCodeModal {
    private static final String SPACE = " ";


    public static void show(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the dialog builder attaches it later through setView.
        LinearLayout message = (LinearLayout) inflater.inflate(R.layout.activation_code_dialog, null);

        GarvelinTextView callUsText = (GarvelinTextView) message.findViewById(R.id.text_with_number);

        final String supportPhoneNumber = context.getString(R.string.activation_code_garvelin_phone_number);

        // ACTION_DIAL opens the dialler with the number filled in and places no call. NEW_TASK
        // lets the intent start from a context that is not an activity. If no app handles it, the
        // tap does nothing.
        callUsText.setOnClickListener(v -> {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + supportPhoneNumber ));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
                // No app on the device can handle the dialer intent.
            }
        });

        SpannableString callUsSpan = new SpannableString(context.getString(R.string.activation_code_call_garvelin));
        SpannableString phoneNumberSpan = new SpannableString(supportPhoneNumber);
        SpannableString andPress1Span = new SpannableString(context.getString(R.string.activation_code_and_press_1));

        // The lead-in and trailing parts share one colour value and the number gets another. Each
        // span covers its whole string, and EXCLUSIVE_EXCLUSIVE keeps it from growing over text
        // inserted at its edges.
        callUsSpan.setSpan(new ForegroundColorSpan(-11250604), 0, callUsSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneNumberSpan.setSpan(new ForegroundColorSpan(-16346899), 0, phoneNumberSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        andPress1Span.setSpan(new ForegroundColorSpan(-11250604), 0, andPress1Span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        callUsText.setText(TextUtils.concat(callUsSpan, SPACE, phoneNumberSpan, SPACE, andPress1Span));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.activation_code_dialog_title);
        // A null listener means the button only dismisses the dialog.
        builder.setPositiveButton(R.string.okay_got_it, null);

        builder.setView(message);
        builder.show();
    }
}
