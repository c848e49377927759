/*
 * On the kill-app action, shows a message saying integrity protection failed, in a dialog the user
 * cannot dismiss with back or an outside tap, then closes the host activity's task. The receiver
 * holds the activity passed to its constructor, so it is built with one activity in hand. Other
 * actions are ignored.
 */
package com.garvelin.logbook.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.logbook.R;

public class KillAppReceiver extends BroadcastReceiver {

    private Activity mActivity;

    public KillAppReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("garvelin_action_kill_app")) {
            // If the activity is already finishing, no dialog is shown and killApp is never
            // called.
            if (mActivity != null && !mActivity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(R.string.integrity_protection_failed)
                        .setPositiveButton(R.string.ok, (dialog, which) -> killApp())
                        .setOnCancelListener((dialog) -> killApp())
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * finishAndRemoveTask ends this activity and removes its whole task from the recent-apps list.
     */
    private void killApp() {
        mActivity.finishAndRemoveTask();
    }
}
