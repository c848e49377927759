/*
 * Shows the devices of one sync request in a list driven by a view model and lets the user leave
 * by a skip or done button. onCreate reads a RequestSyncDevice from the extras and builds the
 * adapter around the view model. It then wires the views and starts the flow collectors before
 * calling initDevice. The view model's actions switch between the two buttons, open
 * SyncSplashActivity or close the screen. BLE sync callbacks from the base class are passed on to
 * the view model, and every resume asks it to refresh.
 */
package com.garvelin.logbook.activity.sync

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.adapter.request_sync.RequestSyncAdapter
import com.garvelin.logbook.adapter.request_sync.RequestSyncItemDecoration
import com.garvelin.logbook.model.RequestSyncDevice
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.RequestSyncActions
import com.garvelin.logbook.viewmodel.RequestSyncViewModel
import com.garvelin.ui.skin.GarvelinSkin
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class RequestSyncActivity : LogbookBaseActivity() {
    /**
     * Created by Koin on first access, which happens when onCreate builds the adapter.
     */
    val viewModel by viewModel<RequestSyncViewModel>()

    /**
     * Assigned only in onCreate from the extras. A missing or wrongly typed value throws there
     * instead.
     */
    private lateinit var requestSyncDevice: RequestSyncDevice

    private lateinit var recyclerView: RecyclerView
    lateinit var recyclerViewDivider: View
    /**
     * Must be assigned before setupViews and setupViewModel run, since both read it.
     */
    lateinit var adapter: RequestSyncAdapter
    lateinit var done: AppCompatButton
    lateinit var skipForNow: AppCompatButton

    private fun setupToolbar() {
        val toolBarTitle = ""
        setUpToolbarTitle(title = toolBarTitle)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    private fun setupViewModel() {

        lifecycleScope.launch {
            launch {
                // Null entries are dropped before the list reaches the adapter.
                viewModel.getItems().collectLatest { adapter.update(it.filterNotNull()) }
            }

            launch {
                // Runs in its own child coroutine so that waiting on the items flow never blocks
                // actions. Both children end when lifecycleScope is cancelled.
                viewModel.actions.collect { action ->
                    when (action) {
                        is RequestSyncActions.OpenDeviceList -> {
                            // Open the device list
                            val nextActivity = Intent(this@RequestSyncActivity, SyncSplashActivity::class.java)
                            startActivity(nextActivity)
                        }
                        is RequestSyncActions.ShowDoneButton -> {
                            // Keeps exactly one of the two buttons visible.
                            if (action.show) {
                                skipForNow.visibility = View.GONE
                                done.visibility = View.VISIBLE
                            } else {
                                skipForNow.visibility = View.VISIBLE
                                done.visibility = View.GONE
                            }
                        }
                        is RequestSyncActions.NoDevicesFound -> {
                            logger.w("No devices found. Closing activity")
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun setupViews() {
        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter

        // The decoration is added only if the drawable resolves.
        val divider = getDrawable(R.drawable.redesign_divider_simple_grey)
        divider?.let {
            recyclerView.addItemDecoration(RequestSyncItemDecoration(divider))
        }

        // Both buttons only close the screen. They differ in which one is shown.
        skipForNow.setOnClickListener {
            finish()
        }

        done.setOnClickListener {
            finish()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The divider view is hidden once the last item is on screen. For example, with 5
                // items and position 4 visible, 4 == 5 - 1 gives GONE. With an empty list,
                // NO_POSITION (-1) equals 0 - 1, so it is also hidden.
                val lastItemPosition = manager.findLastVisibleItemPosition()
                if (lastItemPosition == adapter.itemCount - 1) {
                    recyclerViewDivider.visibility = View.GONE
                } else {
                    recyclerViewDivider.visibility = View.VISIBLE
                }
            }
        })
    }

    public override fun getSkinnableChildren(): List<View> {
        // Only the toolbar is handed back for skinning.
        val toolbar = findViewById<View>(R.id.toolbar)
        return listOf(toolbar)
    }

    /**
     * The base handling runs first, then the view model gets the same intent.
     */
    override fun onBleSyncCompleted(intent: Intent) {
        super.onBleSyncCompleted(intent)
        // Forward to the view model.
        viewModel.onBleCompleted(this, intent)
    }

    override fun onBleSyncError(intent: Intent) {
        super.onBleSyncError(intent)
        // Forward to the view model.
        viewModel.onBleError(this, intent)
    }

    override fun onBleSyncStarted(intent: Intent) {
        super.onBleSyncStarted(intent)
        // Forward to the view model.
        viewModel.onBleSyncStarted(this, intent)
    }

    // <editor-fold desc="LifeCycle Methods">
    override fun onCreate(savedInstanceState: Bundle?) {
        // Default behaviour
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_sync)

        // Find views
        recyclerView = findViewById(R.id.recyclerView)
        recyclerViewDivider = findViewById(R.id.recyclerViewDivider)
        done = findViewById(R.id.done)
        skipForNow = findViewById(R.id.skipForNow)

        // Extras are required. Starting this screen without them is an error.
        val intent = this.intent.extras
            ?: throw IllegalStateException("No Intent found. You need to at least add the SyncDeviceType")
        // API 33 and later use the type-checked lookup. Older versions use a safe cast, and a null
        // from either branch throws.
        requestSyncDevice = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializable(
                "request_sync_device",
                RequestSyncDevice::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializable("request_sync_device") as? RequestSyncDevice
        } ?: throw IllegalStateException("No SyncDeviceType found")

        // The adapter must exist before setupViews attaches it and the collectors call update.
        adapter = RequestSyncAdapter(viewModel)

        // Run setup on views and stuff
        readAndApplySkin()
        setupToolbar()
        // Views are wired before the collectors start, because actions write to the buttons.
        setupViews()
        setupViewModel()

        // Called after the collectors are launched, so actions caused by initialization are
        // observed.
        viewModel.initDevice(requestSyncDevice)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        (skin as? GarvelinSkin)?.run {
            // A menu is inflated only when the skin is a GarvelinSkin, using that skin's menuId.
            menuInflater.inflate(menuId, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Home and the close item both go through the back dispatcher instead of calling
            // finish directly.
            android.R.id.home, R.id.closeButton -> {
                onBackPressedDispatcher.onBackPressed()
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after the first onCreate, not only when the user returns.
        viewModel.refresh(this)
    }
// </editor-fold>
}
