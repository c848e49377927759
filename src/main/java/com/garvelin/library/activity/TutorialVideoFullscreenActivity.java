/*
 * Plays a device's tutorial video full screen, streamed from a network address built from the
 * device's video name. A spinner shows until the player is prepared, then playback controls are
 * attached; the activity finishes when the video ends. Playback pauses in onPause, resumes or
 * restarts in onResume, and stops in onStop.
 */
package com.garvelin.library.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.garvelin.library.R;
import com.garvelin.syncdevicetypes.SyncDeviceType;

public class TutorialVideoFullscreenActivity extends GarvelinBaseActivity
{
    private SyncDeviceType mMeter;

    private VideoView vidTutorial;
    private ProgressBar prbLoadingVideo;

    private Context mContext;

    // Android UI
    // /////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_video_fullscreen);

        WindowManager.LayoutParams mParams = getWindow().getAttributes();
        // A dim amount of zero leaves whatever is behind this window undarkened.
        mParams.dimAmount = 0F;
        getWindow().setAttributes(mParams);
        
        mContext = this;

        mMeter = (SyncDeviceType) getIntent().getSerializableExtra("sync_device_type");

        prbLoadingVideo = (ProgressBar) findViewById(R.id.prbLoadingVideo);
        vidTutorial = (VideoView) findViewById(R.id.vidTutorial);
        vidTutorial.setKeepScreenOn(true);

        // Controls are attached only once the media is ready, so they never act on an unprepared
        // player.
        vidTutorial.setOnPreparedListener((player) -> {
            prbLoadingVideo.setVisibility(View.GONE);
            MediaController mediaController = new MediaController(mContext);
            mediaController.setMediaPlayer(vidTutorial);
            mediaController.setAnchorView(vidTutorial);
            vidTutorial.setMediaController(mediaController);
        });

        vidTutorial.setOnCompletionListener((player) -> {
            finish();
        });

        // No URI is set yet; onResume, which follows onCreate, sets it and starts playback again.
        vidTutorial.start();

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if(vidTutorial.isPlaying())
        {
            vidTutorial.pause();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // After onStop has stopped playback this is false, so returning to the screen reloads the
        // video from the start.
        if(vidTutorial.isPlaying())
        {
            vidTutorial.resume();
        }
        else
        {
            Uri vidUri = Uri.parse("https://api.example/api/v2/videos/" + mMeter.videoName);
            vidTutorial.setVideoURI(vidUri);
            prbLoadingVideo.setVisibility(View.VISIBLE);
            vidTutorial.start();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        vidTutorial.stopPlayback();
    }

}
