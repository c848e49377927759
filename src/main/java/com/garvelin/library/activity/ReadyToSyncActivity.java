/*
 * Abstract base for the ready-to-sync pages. setupPages adds an optional page for setting the
 * meter time and then the BLE ready-to-sync page, reads the caller and flags from the launch
 * intent, lets the subclass configure itself, and may then launch the tutorial video over the
 * pages. Subclasses choose the video activity and whether the show-video setting is per device or
 * global.
 */
package com.garvelin.library.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.garvelin.library.tutorial.msb.PageAutoSetMeterTime;
import com.garvelin.library.tutorial.msb.PageBleReadyToSync;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import app.preferences.AppPreferences;

/**
 * The "Ready to Sync" page and the video tutorial activity are used together
 * in one flow.
 */
public abstract class ReadyToSyncActivity extends AnimatedTutorialActivity
{
    protected PageBleReadyToSync mPageBleReadyToSync;
    protected PageAutoSetMeterTime mPageAutoSetMeterTime;
    /**
     * Set by the subclass in initializeSubclass; picks which stored preference decides whether the
     * video is shown.
     */
    protected boolean mUseDeviceSpecificPreference;

    /**
     * Set in initializeSubclass; the video intent is built from this class.
     */
    protected Class<? extends TutorialVideoActivity> mTutorialVideoActivityClass;

    private boolean mCalledFromHomeFragment;
    private boolean mOverrideDontShowVideo;


    /**
     * Called from setupPages after the intent extras are read and before the video decision, so
     * fields set here take effect.
     */
    abstract protected void initializeSubclass();

    public static enum Caller
    {
        HOME, SETTINGS, REMINDER
    };

    // Video tutorial
    // ///////////////////////////////////////////////////////////////////////////

    private void startVideoTutorialActivity()
    {
        Intent videoIntent = new Intent(this, mTutorialVideoActivityClass);
        videoIntent.putExtra("called_from_home_fragment", mCalledFromHomeFragment);
        videoIntent.putExtra("sync_device_type", mType);
        startActivity(videoIntent);
    }

    // Android UI
    // /////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void setupPages()
    {
        if(SyncDeviceStorageManager.shouldShowAutoSetMeterTimePage(this, mType))
        {
            mPageAutoSetMeterTime = new PageAutoSetMeterTime(this);
            mPages.add(mPageAutoSetMeterTime);
        }

        mPageBleReadyToSync = new PageBleReadyToSync(this);
        // Null when the intent has no "caller" extra.
        mPageBleReadyToSync.caller = (Caller) getIntent().getSerializableExtra("caller");
        mPages.add(mPageBleReadyToSync);

        mCalledFromHomeFragment = getIntent().getBooleanExtra("called_from_home_fragment", false);
        mOverrideDontShowVideo = getIntent().getBooleanExtra("override_dont_show_video", false);

        initializeSubclass();

        // Per-device mode asks whether to show the video for mType; global mode shows it unless
        // the user chose not to see it again.
        boolean showTutorialVideoForDevice = mUseDeviceSpecificPreference ? AppPreferences.doShowTutorialForDevice(
                this, mType) : (!AppPreferences.isDontShowThisMessageAgainVideoTutorial(this));
        // The override_dont_show_video extra suppresses the video whatever the preferences say.
        if(showTutorialVideoForDevice && !mOverrideDontShowVideo)
        {
            startVideoTutorialActivity();
        }

    }

    public void selectNextPage()
    {
        // Index 1 is the BLE page's position when the meter-time page sits at index 0.
        selectPage(1, mPageBleReadyToSync);
    }

}
