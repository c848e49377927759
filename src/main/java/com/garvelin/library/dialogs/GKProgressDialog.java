package com.garvelin.library.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog: a ProgressDialog under the app's own name.
 */
public class GKProgressDialog extends ProgressDialog {

    public GKProgressDialog(Context context) {
        super(context);
    }

    /**
     * Creates, shows and returns an indeterminate, non-cancelable dialog.
     */
    public static GKProgressDialog show(Context context, CharSequence title, CharSequence message) {
        GKProgressDialog dialog = new GKProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
