/*
 * Hosts a HistoryFragment under a toolbar that is inserted above the content, passing on the
 * optional "date" and "readingDate" extras from the launching Intent. While the activity is
 * resumed, a receiver for the "garvelin_action_refresh_history" broadcast asks that fragment to
 * refresh. A "selected_items_count" extra shows a dialog with the count, whether it arrives in the
 * launch Intent or in a result Intent. The options menu comes from the current skin, and menu
 * items lead either back or to MainActivity.
 */
package com.garvelin.logbook.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.sync.RequestSyncActivity
import com.garvelin.logbook.adapter.IsiPiListener
import com.garvelin.logbook.fragment.HistoryFragment
import com.garvelin.logbook.utility.instantiateFragment
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.GKConfig
import com.garvelin.util.OrientationUtil
import java.util.Date

class HistoryActivity : LogbookBaseActivity(), IsiPiListener {

    private lateinit var contentWrapper: LinearLayout
    /**
     * Stays null when instantiateFragment returns null, in which case the refresh receiver does
     * nothing.
     */
    private var fragment: HistoryFragment? = null

    private val refreshHistoryListener = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            fragment?.refresh()
        }
    }

    private var hasShownRequestSync = false

    private fun checkAndShowSavedItemsCount(intent: Intent?) {
        // A missing extra and a null Intent both give 0, so nothing is shown.
        val count = intent?.getIntExtra("selected_items_count", 0) ?: 0
        if (count > 0) {
            showSavedItemsDialog(count)
            // Removing the extra means a later check of this same Intent object reads 0. For
            // example, a count of 3 shows the dialog once, and the next check skips it.
            intent?.removeExtra("selected_items_count")
        }
    }

    private fun setupToolbar() {
        // Index 0 puts the toolbar above any content already in the wrapper. The toolbar must
        // exist before getSkinnableChildren looks up R.id.toolbar.
        contentWrapper.addView(layoutInflater.inflate(R.layout.toolbar, null), 0)
    }

    private fun showRequestSync() {
        if (!hasShownRequestSync) {
            hasShownRequestSync = true
            // One request screen per device type
            getRequestSyncDevices().groupBy { it.syncDeviceType.name }
                    .forEach { (_, groupDevices) ->
                        val requestSyncIntent = Intent(this, RequestSyncActivity::class.java).apply {
                            putExtra("request_sync_device", groupDevices.first())
                        }
                        startActivity(requestSyncIntent)
                    }
        }
    }

    public override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById(R.id.toolbar))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result Intents can carry the same count extra as the launch Intent, so they go through
        // the same dialog check.
        checkAndShowSavedItemsCount(data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Android calls this only for changes the activity handles itself rather than being
        // recreated. In landscape the action bar is hidden to free vertical space, and in portrait
        // it is shown again.
        if (OrientationUtil.isLandscape(this)) {
            supportActionBar?.hide()
        } else {
            supportActionBar?.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before contentWrapper and the toolbar can be found by id.
        setContentView(R.layout.content_container)

        contentWrapper = findViewById(R.id.contentWrapper)

        setupToolbar()

        readAndApplySkin()

        setUpToolbarTitle(if (GKConfig.isGarvelin(this)) R.string.daily_log else R.string.history, isRedesign = isRedesign)

        val date = intent.getStringExtra("date")
        // The cast to a nullable Date lets an absent extra fall through as null.
        val readingDate = intent.getSerializableExtra("readingDate") as Date?

        fragment = instantiateFragment(this, HistoryFragment::class.java)?.also {
            // Only the extras that are present become arguments, so the fragment sees missing keys
            // instead of null values.
            val arguments = Bundle()
            if (date != null) {
                arguments.putString("date", date)
            }
            if (readingDate != null) {
                arguments.putSerializable("readingDate", readingDate)
            }
            it.arguments = arguments
            // Using replace rather than add keeps a single fragment in content_container.
            supportFragmentManager.beginTransaction().replace(R.id.content_container, it)
                    .commit()
        }

        checkAndShowSavedItemsCount(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        (skin as? GarvelinSkin)?.menuId?.let {
            menuInflater.inflate(it, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity.onBackPressed()
            R.id.closeButton -> goToMainScreen(MainActivity::class.java)
            else -> {
                // Returning false leaves unknown items for other handlers to process.
                return false
            }
        }
        return true
    }

    override fun onPause() {
        // This pairs with the registration in onResume, so refresh broadcasts reach the fragment
        // only while the activity is in the foreground.
        unregisterReceiver(refreshHistoryListener)
        super.onPause()
    }

    override fun onPiClicked(medName: String) {
        showPiDialogFragmentWithArgs(medName)
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered on every resume because onPause always unregisters it.
        ContextCompat.registerReceiver(this, refreshHistoryListener, IntentFilter().apply {
            addAction("garvelin_action_refresh_history")
        }, ContextCompat.RECEIVER_EXPORTED)
        checkAndShowRecalledDialog()
    }
}
