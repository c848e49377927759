/*
 * Builds an ACTION_VIEW Intent for the video tutorials link held in a string resource, so the
 * system chooses an app to open it.
 */
package com.garvelin.logbook.viewmodel.tutorials

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.lifecycle.ViewModel

import com.garvelin.logbook.R

class VideoTutorialsActivityViewModel (protected val context: Context) : ViewModel() {

    fun getTutorialIntent(): Intent {
        val url = context.resources.getString(R.string.view_video_tutorials_link)
        val videoTutorialUrl = Uri.parse(url)
        return Intent(Intent.ACTION_VIEW, videoTutorialUrl)
    }
}
