/*
 * Gives the library video screen this app's full-screen activity class. On back press it also
 * closes any ready-to-sync screen stored in MainActivity.readyToSyncActivity.
 */
package com.garvelin.logbook.activity.tutorials

import android.os.Bundle
import com.garvelin.library.activity.TutorialVideoActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.viewmodel.tutorials.LogbookTutorialVideoActivityViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class LogbookTutorialVideoActivity : TutorialVideoActivity() {

    private val viewModel: LogbookTutorialVideoActivityViewModel by viewModel()

    override fun onBackPressed() {
        // Also close the ready-to-sync screen, if one is open, when leaving the video.
        MainActivity.readyToSyncActivity?.finish()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set after super.onCreate, so the base class's own onCreate still sees the
        // earlier value.
        mFullScreenActivityClass = viewModel.fullScreenActivityClass
    }
}
