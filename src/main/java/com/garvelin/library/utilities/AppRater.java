/*
 * Counts completed syncs in its own SharedPreferences. On every second sync, with network
 * available and outside tests, it shows a rating prompt that cannot be cancelled. Yes opens the
 * store listing and No stores a flag; either way, later calls return before counting or prompting.
 * Remind does nothing, so the prompt returns two syncs later.
 */
package com.garvelin.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.library.R;
import com.garvelin.util.MockUtil;
import com.garvelin.util.NetworkUtil;

public class AppRater {

    private static final String PREFS_NAME = "appRaterPrefs";
    private static final String APP_SYNC_COUNTER = "AppSyncCounter";
    private static final String APP_HIDE_APP_RATING = "HideAppRating";
    private static final String APP_NAME = "com.example.logbook";

    private static final int RATE_TITLE = R.string.rate_logbook;
    private static final int RATE_TEXT = R.string.rate_text;
    private static final int RATE_YES = R.string.rate_yes;
    private static final int RATE_NO = R.string.rate_no;
    private static final int RATE_REMIND = R.string.rate_remind;

    /**
     * Uses the editor from finishedSyncRateApp, which has already committed the counter by the
     * time a button is pressed, so this commit writes the flag.
     */
    private static void disableAppRater(SharedPreferences.Editor editor) {
        if (editor != null) {
            editor.putBoolean(APP_HIDE_APP_RATING, true);
            editor.commit();
        }
    }

    public static void finishedSyncRateApp(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        //check if rating is hidden
        if (prefs.getBoolean(APP_HIDE_APP_RATING, false))
            return;

        SharedPreferences.Editor editor = prefs.edit();
        //Increment and read sync counter
        long counter = prefs.getLong(APP_SYNC_COUNTER, 0) + 1;
        editor.putLong(APP_SYNC_COUNTER, counter);
        //Check if this is an even-numbered sync and network is available
        if ((counter % 2) == 0 && NetworkUtil.isNetworkAvailable(context) && !MockUtil.isRunningTest()) {
            showRateDialog(context, editor);
        }
        // Commit changes
        editor.commit();
    }

    private static void openMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("market://details?id=" + APP_NAME));
        context.startActivity(intent);
    }


    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(RATE_TITLE);
        // Not cancelable, so the prompt closes only through one of its three buttons.
        builder.setCancelable(false);
        builder.setMessage(RATE_TEXT);
        builder.setPositiveButton(RATE_YES, (dialog, which) -> {
            openMarket(context);
            disableAppRater(editor);
        });

        builder.setNegativeButton(RATE_NO, (dialog, which) -> {
            disableAppRater(editor);
        });

        builder.setNeutralButton(RATE_REMIND, (dialog, which) -> {
        });

        final AlertDialog dialog = builder.create();
        // If show() throws, the error is printed and the button sizing below is skipped.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        dialog.getWindow().getAttributes();
        // Dialog buttons exist only once the dialog is shown, so sizing them must follow show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(12);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(12);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(12);
    }
}
