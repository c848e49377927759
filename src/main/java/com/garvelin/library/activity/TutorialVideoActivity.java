/*
 * Shows a preview of a device's tutorial video: its icon, its name and a thumbnail picked by the
 * device's video name. Tapping the thumbnail opens the fullscreen player for the same device. The
 * done button saves the "don't show again" choice, either per device or globally, then finishes
 * with RESULT_OK.
 */
package com.garvelin.library.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import app.preferences.AppPreferences;

public class TutorialVideoActivity extends GarvelinBaseActivity
{
    protected Class<? extends TutorialVideoFullscreenActivity> mFullScreenActivityClass;
    /**
     * False unless a subclass sets it; chooses which preference the done button writes.
     */
    protected boolean mStoreAsDeviceSpecificPreference;

    private SyncDeviceType mMeter;

    private GarvelinTextView lblMeter;
    private ImageView imgMeter;
    private ImageView imgVideoOverlay;
    private Button btnDone;
    protected CheckBox chbDontShowAgain;
    private Context mContext;

    // Android UI
    // /////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_video);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContext = this;

        // Assigned after super.onCreate, so a subclass must set its own class after calling super
        // for it to stick.
        mFullScreenActivityClass = TutorialVideoFullscreenActivity.class;

        mMeter = (SyncDeviceType) getIntent().getSerializableExtra("sync_device_type");

        imgMeter = (ImageView) findViewById(R.id.imgMeter);
        imgMeter.setImageResource(mMeter.iconResourceId);

        lblMeter = (GarvelinTextView) findViewById(R.id.lblMeter);
        lblMeter.setText(mMeter.displayNameResourceId);

        // For videoName "x" this looks up drawable/video_x; getIdentifier returns 0 when no such
        // resource exists.
        String videoOverlayName = "drawable/video_" + mMeter.videoName;
        imgVideoOverlay = (ImageView) findViewById(R.id.imgVideoOverlay);
        imgVideoOverlay.setImageResource(getResources().getIdentifier(videoOverlayName, null, getPackageName()));

        imgVideoOverlay.setOnClickListener((v) -> {
            Intent videoFullscreenIntent = new Intent(this, mFullScreenActivityClass);
            videoFullscreenIntent.putExtra("sync_device_type", mMeter);
            startActivity(videoFullscreenIntent);
        });

        btnDone = (Button) findViewById(R.id.btnIKnowHowToSync);

        btnDone.setOnClickListener((v) -> {
            // save
            if(mStoreAsDeviceSpecificPreference)
            {
                // Stored inverted: a checked "don't show again" box saves false, meaning do not
                // show for this device.
                AppPreferences.setTutorialPreference(mContext, mMeter.uniqueName, !chbDontShowAgain.isChecked());
            }
            else
            {
                // The global flag is saved as the box reads: checked means don't show.
                AppPreferences.setDontShowThisMessageAgainVideoTutorial(mContext, chbDontShowAgain.isChecked());
            }
            // go back to device
            setResult(RESULT_OK);
            finish();

        });

        // Looked up after the done listener is set; the listener reads it only on click, by which
        // time it is assigned.
        chbDontShowAgain = (CheckBox) findViewById(R.id.chbDontShowAgain);
    }

}
