/*
 * Exposes the full-screen tutorial video activity class for the video screen to launch.
 */
package com.garvelin.logbook.viewmodel.tutorials

import androidx.lifecycle.ViewModel

import com.garvelin.logbook.activity.tutorials.LogbookTutorialVideoFullscreenActivity

class LogbookTutorialVideoActivityViewModel : ViewModel() {

    val fullScreenActivityClass = LogbookTutorialVideoFullscreenActivity::class.java
}
