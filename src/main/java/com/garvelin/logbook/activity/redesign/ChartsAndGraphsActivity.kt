/*
 * Hosts a GraphsFragment under a skinned toolbar that has a close item. On first creation the
 * fragment is added to the container with the activity's intent extras as its arguments. When the
 * activity is recreated, savedInstanceState is non-null and the fragment manager restores the
 * existing fragment instead of adding a second one. The skin is read before the toolbar title is
 * set.
 */
package com.garvelin.logbook.activity.redesign

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.fragment.GraphsFragment
import com.garvelin.logbook.utility.setUpToolbarTitle

class ChartsAndGraphsActivity : LogbookBaseActivity() {

    override fun getSkinnableChildren(): List<View> {
        // Only the toolbar takes the skin; the graphs fragment is not listed here.
        return listOf(findViewById(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_charts_and_graphs)
        showSyncingToast = true
        rootView = findViewById<View>(R.id.llRoot)

        if (savedInstanceState == null) {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            val fragment = GraphsFragment().apply {
                // The extras bundle itself becomes the fragment arguments; if the intent has no
                // extras, the arguments stay null.
                arguments = intent.extras
            }
            transaction.add(R.id.chartsAndGraphsContainerView, fragment)
            transaction.commit()
        }

        readAndApplySkin()
        setUpToolbarTitle(R.string.charts_and_graphs_capitalized, null, true, false)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.close, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow and the close item both go back; anything else is not handled here.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.closeButton -> {
                onBackPressed()
                true
            }
            else -> false
        }
    }
}
