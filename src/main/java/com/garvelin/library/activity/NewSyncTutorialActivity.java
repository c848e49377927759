/*
 * Shows one sync tutorial as a single scrolling list: the device name and vendor on top, then an
 * image and text row for each tutorial screen. The tutorial arrives as the "tutorial" intent
 * extra, and its first screen supplies the device type. The action button finishes with RESULT_OK,
 * either at once or, for device types that ask to wait before syncing, after a non-cancelable
 * spinner shown for that device's wait duration. onDestroy drops the pending delayed finish and
 * dismisses the spinner, so nothing fires against a destroyed activity.
 */
package com.garvelin.library.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvelin.library.R;
import com.garvelin.library.dialogs.GKProgressDialog;
import com.garvelin.library.tutorial.SyncTutorial;
import com.garvelin.library.tutorial.SyncTutorialScreen;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.Logging;

public class NewSyncTutorialActivity extends GarvelinBaseActivity
{
    private SyncTutorial mTutorial;
    private SyncDeviceType mSyncDeviceType;

    private GarvelinTextView mDeviceName;
    private GarvelinTextView mVendorName;

    private Button mActionButton;
    private LinearLayout mTutorialContent;

    /**
     * Created in onCreate and reused for each wait; onDestroy dismisses it.
     */
    GKProgressDialog dlgProgress;

    private final Handler mHandler = new Handler();

    private void finishActivity()
    {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // A null token removes every pending callback and message on this handler, including the
        // delayed finish.
        mHandler.removeCallbacksAndMessages(null);
        if(dlgProgress != null)
        {
            dlgProgress.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        logger = Logging.getLoggerForThisClass();
        dlgProgress = new GKProgressDialog(NewSyncTutorialActivity.this);

        setContentView(R.layout.sync_tutorial_start_sync_new_design);

        mTutorial = (SyncTutorial) getIntent().getExtras().get("tutorial");
        // Requires at least one screen; the device type of the first screen stands for the whole
        // tutorial.
        SyncTutorialScreen syncTutorialScreen = mTutorial.getScreens().get(0);
        mSyncDeviceType = syncTutorialScreen.getSyncDeviceType();

        mDeviceName = (GarvelinTextView) findViewById(R.id.device_name);
        mVendorName = (GarvelinTextView) findViewById(R.id.vendor_name);
        mTutorialContent = (LinearLayout) findViewById(R.id.tutorial_content);
        for(SyncTutorialScreen syncTutorialScreenItem : mTutorial.getScreens())
        {
            // BEGIN screens produce no row; for screens [BEGIN, A, B] two rows are added.
            if(syncTutorialScreenItem.getScreenType().equals(SyncTutorialScreen.TutorialScreenType.BEGIN))
            {
                continue;
            }
            // Inflated without attaching; addView below places each row in the content list in
            // screen order.
            LinearLayout tutorialItemContainer = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.sync_tutorial_new_design_item, null, false);

            ImageView tutorialImage = (ImageView) tutorialItemContainer.findViewById(R.id.tutorial_image);
            TextView tutorialTextView = (GarvelinTextView) tutorialItemContainer.findViewById(R.id.tutorial_text);

            tutorialImage.setImageResource(syncTutorialScreenItem.getImageId());
            tutorialTextView.setText(syncTutorialScreenItem.getTextStringId());

            mTutorialContent.addView(tutorialItemContainer);
        }

        mDeviceName.setText(getString(mSyncDeviceType.displayNameResourceId));
        // The manufacturer title is resolved with the base context.
        mVendorName.setText(mSyncDeviceType.manufacturer.getTitle(getBaseContext()));

        mActionButton = (Button) findViewById(R.id.action_button);

        mActionButton.setOnClickListener((v) ->
        {
            // The spinner is non-cancelable, so back cannot dismiss it while the wait runs; the
            // duration goes to postDelayed, which counts milliseconds.
            if(mSyncDeviceType.shouldWaitBeforeSync())
            {
                dlgProgress.setMessage(getString(R.string.ascensia_wait_message));
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlgProgress.setCancelable(false);
                dlgProgress.show();
                // mHandler was created with the activity on the UI thread, so it runs there; its
                // pending finish is dropped in onDestroy.
                mHandler.postDelayed(
                        () ->
                        {
                            dlgProgress.dismiss();
                            finishActivity();
                        }, mSyncDeviceType.getWaitBeforeSyncDuration());
            }
            else
            {
                finishActivity();
            }
        });
    }
}
