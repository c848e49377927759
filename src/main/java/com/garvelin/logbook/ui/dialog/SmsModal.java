/*
 * Shows a one-button alert with the SMS consent title and message. The button has a null listener,
 * so pressing it only closes the alert.
 */
package com.garvelin.logbook.ui.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.logbook.R;

public class SmsModal {
    private SmsModal() {
    }

    public static void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sms_messages);
        builder.setMessage(R.string.sms_consent_message_garvelin);
        builder.setPositiveButton(R.string.okay_got_it, null);
        builder.show();
    }
}
