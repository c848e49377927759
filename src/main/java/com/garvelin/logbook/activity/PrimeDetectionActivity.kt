/*
 * Shows the prime detection screen. It skins the toolbar after the layout is set and titles it,
 * with a back arrow except in the redesign. It also greys the text of the allow button.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.MaxWidthButton
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.utils.isRedesign

class PrimeDetectionActivity: LogbookBaseActivity() {

    /**
     * The toolbar is looked up by id, so this list is only meaningful once setContentView has run.
     */
    override fun getSkinnableChildren(): MutableList<View> {
        return mutableListOf(
            findViewById(R.id.toolbar)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prime_detection)
        readAndApplySkin()

        // The back arrow is shown only when isRedesign is false.
        setUpToolbarTitle(R.string.prime_detection, showBackButton = !(isRedesign))

        findViewById<MaxWidthButton>(R.id.allowPrimeDetectionText).changeBlueTextToGrey()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // toolbar navigation icon clicked; go back
                onBackPressed()
            }
        }
        // Returns false even after handling home, so the selection is never reported as consumed.
        return false
    }
}
