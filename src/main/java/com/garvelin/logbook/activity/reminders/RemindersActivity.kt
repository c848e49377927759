/*
 * Hosts RemindersFragment below a toolbar that can be skinned, and passes the launch intent's
 * "skin" extra to the fragment as its argument. The fragment is added only on first creation,
 * because after recreation the fragment manager restores it.
 */
package com.garvelin.logbook.activity.reminders

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.fragment.RemindersFragment
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.utils.isRedesign

class RemindersActivity : LogbookBaseActivity() {

    /**
     * The toolbar is the only view handed over for skinning.
     */
    override fun getSkinnableChildren(): List<View> =
        listOf(findViewById<View>(R.id.toolbar))


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminders)

        if (savedInstanceState == null) {
            val remindersFragment = RemindersFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable("skin", intent.getSerializableExtra("skin"))
                arguments = bundle
            }
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.reminders_fragment, remindersFragment)
                    .commit()
        }
        // The activity is set before readAndApplySkin runs, and the home handler calls
        // onBackPressed on it.
        activity = this
        readAndApplySkin()
        setUpToolbarTitle(R.string.reminders, isRedesign = isRedesign)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow behaves like the back button.
            android.R.id.home -> {
                activity.onBackPressed()
                true
            }

            else -> false
        }
    }
}
