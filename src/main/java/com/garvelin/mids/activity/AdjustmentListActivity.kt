/*
 * Shows the adjustment records passed in the launching intent as a list, rendered by
 * AdjustmentListAdapter inside a ListView. onCreate must read the "dataAdjustments" extra before
 * initViews runs, because the adapter is built from that lateinit list.
 */
package com.garvelin.mids.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R
import com.garvelin.mids.adapter.AdjustmentListAdapter
import com.garvelin.mids.gkmodel.GKPatientAdjustment
import com.google.android.material.appbar.AppBarLayout

class AdjustmentListActivity : GarvelinBaseActivity() {
    private lateinit var mAdjustmentList:List<GKPatientAdjustment>

    private fun initViews() {
        val listView = findViewById<ListView>(R.id.mListView)
        listView.adapter = AdjustmentListAdapter(this,mAdjustmentList)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mids_adjustment_list)

        // A missing extra becomes an empty list, so the lateinit field is always set before
        // initViews and the list simply shows no rows.
        mAdjustmentList = intent.getParcelableArrayListExtra<GKPatientAdjustment>("dataAdjustments") ?: emptyList()

        val activityToolbar: AppBarLayout = findViewById(R.id.activityToolbar)
        setSupportActionBar(activityToolbar.findViewById<View>(R.id.toolbar) as Toolbar?)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            // The built-in title is cleared because the visible title is the custom toolbar_title
            // view set below.
            it.setTitle("")
            it.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.left_arrow_white))
        }

        val toolbarTitle = activityToolbar.findViewById<View>(R.id.toolbar_title) as GarvelinTextView
        toolbarTitle.text = getString(R.string.mids_adjustment_history)

        initViews()
   }

    /**
     * The up arrow (android.R.id.home) goes back through onBackPressed, and every branch returns
     * false.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            false
        }
        else -> false
    }
}
