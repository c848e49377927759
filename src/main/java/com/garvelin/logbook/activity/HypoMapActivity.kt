/*
 * Shows the hypo map layout with a titled toolbar, and offers that toolbar as the only skinnable
 * child.
 */
package com.garvelin.logbook.activity

import android.os.Bundle
import android.view.View
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.utils.isRedesign

class HypoMapActivity : LogbookBaseActivity() {
    override fun getSkinnableChildren(): List<Any> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hypo_map)

        // Stores this activity in the base class's activity property.
        activity = this
        setUpToolbarTitle(R.string.hypo_map, isRedesign = isRedesign)
    }
}
