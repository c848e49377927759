/*
 * Exposes the tutorial video activity class so the ready-to-sync screen can start it.
 */
package com.garvelin.logbook.viewmodel.tutorials

import androidx.lifecycle.ViewModel

import com.garvelin.logbook.activity.tutorials.LogbookTutorialVideoActivity

class LogbookReadyToSyncActivityViewModel : ViewModel(){
    val tutorialVideoActivityClass = LogbookTutorialVideoActivity::class.java
}
