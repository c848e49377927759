/*
 * Shows the sync splash screen, whose fragment class is chosen by a view model that
 * FactoryRegistry creates. The fragment is added under the tag "syncSplashFragment", and that tag
 * links it to the rest of the activity: activity results are forwarded to it, and syncDevice calls
 * it directly. The toolbar has a skin applied, and a devices-accessed analytics event is logged on
 * each onCreate. Home and close go back, and add-device starts the add-new-devices flow for a
 * result, which later reaches the fragment.
 */
package com.garvelin.logbook.activity.sync

import org.koin.android.ext.android.get
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.flows.addNewDevicesFlow
import com.garvelin.logbook.fragment.SyncSplashFragment
import com.garvelin.logbook.fragment.redesign.RedesignSyncSplashFragment
import com.garvelin.logbook.utility.instantiateFragment
import com.garvelin.logbook.utility.putSkin
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.sync.SyncSplashActivityViewModel
import com.garvelin.ui.utils.isRedesign
import com.garvelin.ui.utils.runIfRedesign
import flavor.FactoryRegistry
import flow.FlowCoordinator

class SyncSplashActivity : LogbookBaseActivity() {

    /**
     * The Application is resolved from Koin at construction and passed as the creation argument
     * for the view model.
     */
    private val args = arrayOf<Any>(get<Application>())

    /**
     * The custom factory lets FactoryRegistry build the view model with args, and
     * ViewModelProvider keeps it across configuration changes. Because it is lazy, it is first
     * created when getFragment reads it during onCreate.
     */
    protected val viewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <V : ViewModel> create(modelClass: Class<V>): V {
                @Suppress("UNCHECKED_CAST")
                return FactoryRegistry.create(SyncSplashActivityViewModel::class.java, *args) as V
            }
        }).get(SyncSplashActivityViewModel::class.java)
    }

    private fun getFragment(): SyncSplashFragment? {
        // The fragment class comes from the view model, and a null result means nothing is
        // attached in onCreate.
        return instantiateFragment(this, viewModel.getFragmentClass())
    }

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById(R.id.toolbar))
    }

    /**
     * Results are not handed to super here; they go only to the tagged fragment, and if no
     * fragment is found the result is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val currentFragment = supportFragmentManager.findFragmentByTag("syncSplashFragment")

        currentFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_splash)
        setUpToolbarTitle(R.string.sync, null, isRedesign)
        getFragment()?.apply {
            // The skin is put before the transaction runs, so the fragment already holds it when
            // it is attached.
            putSkin(skin)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.content, this, "syncSplashFragment")
                .commit()
        }
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ACCESSED_DEVICES)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The close menu is inflated only in redesign mode, and its button is handled below like
        // the home button.
        runIfRedesign {
            menuInflater.inflate(R.menu.close, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.closeButton -> {
                onBackPressed()
                return true
            }
            R.id.mniAddDevice -> {
                // The result for request code 22 comes back through onActivityResult, which passes
                // it on to the splash fragment.
                FlowCoordinator.startForResult(addNewDevicesFlow(),
                        this, 22)
                return true
            }
        }
        // Returns false for any other item without calling super.
        return false
    }

    /**
     * Sync a specific device
     */
    fun syncDevice(storedSyncDeviceType: StoredSyncDeviceType) {
        // Does nothing if no fragment holds the tag, but the fragment that does must be a
        // RedesignSyncSplashFragment, or the cast throws.
        supportFragmentManager.findFragmentByTag("syncSplashFragment")?.apply {
            (this as RedesignSyncSplashFragment).syncDevice(storedSyncDeviceType)
        }
    }
}
