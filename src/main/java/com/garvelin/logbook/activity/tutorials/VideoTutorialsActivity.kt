/*
 * A screen with one button that opens the video tutorials intent built by the view model. onCreate
 * inflates the layout, skins and titles the toolbar, then wires the button.
 */
package com.garvelin.logbook.activity.tutorials

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.tutorials.VideoTutorialsActivityViewModel
import com.garvelin.ui.utils.isRedesign
import org.koin.androidx.viewmodel.ext.android.viewModel

class VideoTutorialsActivity : LogbookBaseActivity() {

    /**
     * Koin resolves this lazily, so it is first created when the button is tapped.
     */
    private val viewModel: VideoTutorialsActivityViewModel by viewModel()

    /**
     * Must run after setContentView, because the button is looked up in the inflated layout.
     */
    private fun setUpButtons() {
        // View Video Tutorials
        findViewById<GarvelinTextView>(R.id.viewVideoTutorials).setOnClickListener {
            startActivity(viewModel.getTutorialIntent())
        }
    }

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video_tutorials_activity)

        readAndApplySkin()

        setUpToolbarTitle(R.string.video_tutorials, isRedesign = this.isRedesign)
        setUpButtons()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // The up arrow acts as back, and false is returned in every case.
        return false
    }
}
