/*
 * Shows the Help screen: onCreate binds every view, hides or wires two switches backed by the view
 * model, and attaches click handlers. Those handlers open a feedback email, the support page, two
 * tutorial screens, a confirmed full server resync and a confirmed diagnostics upload. Diagnostics
 * progress goes from the view model's isSendingDiagnostics stream to a lazily built blocking
 * dialog. The upload runs on a private IO scope that onDestroy cancels. The view lookups in
 * onCreate must come before the setUp calls, because those calls read the lateinit fields.
 */
package com.garvelin.logbook.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import app.preferences.AppPreferences

import com.garvelin.library.dialogs.GKProgressDialog
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.library.utilities.flavoredViewModel
import com.garvelin.localpersistence.util.FileUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.tutorials.MeterSyncTutorialsActivity
import com.garvelin.logbook.activity.tutorials.VideoTutorialsActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.HelpActivityViewModel
import com.garvelin.serversync.ServerSyncConfig
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.ui.skin.GarvelinSkin
import com.garvelin.ui.utils.isRedesign

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.koin.android.ext.android.get

class HelpActivity : LogbookBaseActivity() {

    /**
     * The Context argument is fetched from Koin when the activity instance is constructed, not on
     * first access of viewModel.
     */
    val viewModel: HelpActivityViewModel by flavoredViewModel(get<Context>())

    /**
     * This scope has its own Job and is not tied to lifecycleScope, so a diagnostics upload keeps
     * running until onDestroy cancels it. Its work runs on the IO dispatcher, so code launched
     * here must not touch views directly.
     */
    private val activityScope = CoroutineScope(Job() + Dispatchers.IO)
    
    /**
     * Each of these fields is assigned from findViewById in onCreate. Reading one before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var feedbackButton: GarvelinTextView
    private lateinit var supportPagesButton: GarvelinTextView
    private lateinit var videoTutorialsButton: GarvelinTextView
    private lateinit var meterSyncTutorialsButton: GarvelinTextView
    private lateinit var serverResyncButton: LinearLayout
    private lateinit var serverResyncProgress: ProgressBar
    private lateinit var sendDiagnosticsButton: GarvelinTextView
    private lateinit var toggleErrors: ToggleButton
    private lateinit var layoutErrors: RelativeLayout
    private lateinit var toggleMeterAvailable: ToggleButton
    private lateinit var dividerMeterAvailable: View
    private lateinit var dividerErrors: View
    private lateinit var layoutMeterAvailable: RelativeLayout
    
    /**
     * The dialog is created on its first show. It is indeterminate and not cancelable, so the user
     * cannot dismiss it; only a false value from isSendingDiagnostics hides it.
     */
    private val diagnosticsProgressDialog by lazy {
        GKProgressDialog(this).apply {
            setTitle(context.getString(R.string.preparing_diagnostics))
            setMessage(context.getString(R.string.diagnostics_are_being_prepared))
            setIndeterminate(true)
            setCancelable(false)
        }
    }

    /**
     * Only the toolbar is handed to the base class for skinning.
     */
    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById(R.id.toolbar))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.help)

        feedbackButton = findViewById(R.id.feedbackButton)
        supportPagesButton = findViewById(R.id.supportPagesButton)
        videoTutorialsButton =  findViewById(R.id.videoTutorialsButton)
        meterSyncTutorialsButton = findViewById(R.id.meterSyncTutorialsButton)
        serverResyncButton = findViewById(R.id.serverResyncButton)
        serverResyncProgress = findViewById(R.id.serverResyncProgress)
        sendDiagnosticsButton = findViewById(R.id.sendDiagnosticsButton)
        toggleErrors = findViewById(R.id.toggleErrors)
        layoutErrors = findViewById(R.id.layoutErrors)
        toggleMeterAvailable = findViewById(R.id.toggleMeterAvailable)
        dividerMeterAvailable = findViewById(R.id.dividerMeterAvailable)
        dividerErrors = findViewById(R.id.dividerErrors)
        layoutMeterAvailable = findViewById(R.id.layoutMeterAvailable)
        
        // These calls read the lateinit views and the view model, so they must stay after the
        // findViewById block.
        setUpCommErrorsToggle()
        setUpMeterAvailableToggle()
        setUpButtons()

        // The collector runs only while the activity is at least STARTED. A true value shows the
        // progress dialog and a false value dismisses it; together the two branches cover every
        // value.
        lifecycleScope.launchWhenStarted {
            viewModel.isSendingDiagnostics.collect {
                when {
                    it -> diagnosticsProgressDialog.show()
                    !it -> diagnosticsProgressDialog.dismiss()
                }
            }
        }
        
        readAndApplySkin()
        setUpToolbarTitle(R.string.help, isRedesign = isRedesign)
    }

    /**
     * When the view model says not to show communication errors, the whole row is hidden and the
     * switch is never wired. Otherwise the switch mirrors enableCommErrors both ways.
     */
    private fun setUpCommErrorsToggle() {
        if (!viewModel.isShowingCommErrors) {
            layoutErrors.visibility = View.GONE
            return
        }

        toggleErrors.apply {
            // isChecked is set before the listener is attached, so seeding the switch from the
            // stored value does not write that value back.
            isChecked = viewModel.enableCommErrors
            setOnCheckedChangeListener { _, checked ->
                viewModel.enableCommErrors = checked
            }
        }
    }

    private fun setUpMeterAvailableToggle() {
        // This follows the same pattern as the communication-errors row, using the meter-available
        // flags in place of the comm-error ones.
        if (!viewModel.isShowingMeterAvailable) {
            layoutMeterAvailable.visibility = View.GONE
            return
        }

        toggleMeterAvailable.apply {
            isChecked = viewModel.enableMeterAvailable
            setOnCheckedChangeListener { _, checked ->
                viewModel.enableMeterAvailable = checked
            }
        }
    }

    private fun setUpButtons() {
        feedbackButton.setOnClickListener {
            launchFeedbackEmail()
            disableViewTemporarily(it)
        }

        supportPagesButton.setOnClickListener {
            // supportUri is a string resource id. It is resolved to text, parsed and opened with
            // ACTION_VIEW.
            val uri = Uri.parse(getString(viewModel.supportUri))
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            disableViewTemporarily(it)
        }

        videoTutorialsButton.setOnClickListener {
            val intent = Intent(this@HelpActivity, VideoTutorialsActivity::class.java)
            // The current skin is passed under the key "skin" to the tutorial screen; the
            // meter-sync handler below does the same.
            intent.putExtra("skin", skin)
            startActivity(intent)
            disableViewTemporarily(it)
        }

        meterSyncTutorialsButton.setOnClickListener {
            val intent = Intent(this@HelpActivity, MeterSyncTutorialsActivity::class.java)
            intent.putExtra("skin", skin)
            startActivity(intent)
            disableViewTemporarily(it)
        }

        serverResyncButton.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.initiate_full_sync)
                .setMessage(R.string.server_resync_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { _, _ ->
                    serverResyncProgress.max = 100
                    // The bar's max is fixed at 100, and onUpdate writes progress as given while
                    // ignoring its max argument. For example, progress 50 always shows a half-full
                    // bar, even when the reported max is 200. Any last active sync session is
                    // cancelled before the new one starts.
                    serverResyncProgress.visibility = View.VISIBLE

                    ServerSyncSession.cancelLastActiveSession()
                    ServerSyncUtility.sync(
                        applicationContext,
                        object : ServerSyncSession.ServerSyncProgressListener {
                            override fun onStart(objectClass: Class<*>) { }
                            override fun onComplete() {
                                serverResyncProgress.visibility = View.GONE
                            }

                            // The error is logged, and the bar is hidden through runOnUiThread
                            // because this callback touches a view.
                            override fun onError(error: Throwable) {
                                logger.e(error.localizedMessage)
                                runOnUiThread {
                                    serverResyncProgress.visibility = View.GONE
                                }
                            }
                            override fun onUpdate(progress: Int, max: Int) {
                                serverResyncProgress.progress = progress
                            }
                        },
                        true,
                        object : ServerSyncConfig() {}
                    )
                }
                .show()
            disableViewTemporarily(it)
        }

        sendDiagnosticsButton.setOnClickListener {
            // While audio samples are being written to disk, only an informational dialog appears.
            // The early return also skips disableViewTemporarily, so the button stays enabled.
            if (AppPreferences.isWritingAudioSamplesToDisk(this)) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.preparing_diagnostics_title)
                    .setMessage(R.string.preparing_diagnostics_message)
                    .setPositiveButton(R.string.ok, null)
                    .show()
                return@setOnClickListener
            }

            AlertDialog.Builder(this)
                .setTitle(R.string.send_diagnostics_title)
                .setMessage(viewModel.diagnosticMessage)
                .setPositiveButton(R.string.continue_button) { _, _ ->
                    viewModel.setIsSendingDiagnostics(true)
                    // The sending flag is set to true before the upload is launched.
                    // invokeOnCompletion resets it to false whether the upload finishes, throws,
                    // or is cancelled by onDestroy. That handler may run on the IO thread, so
                    // setIsSendingDiagnostics must be safe to call from there.
                    activityScope.launch {
                        FileUtility.sendDiagnostics(this@HelpActivity)
                    }.invokeOnCompletion {
                        viewModel.setIsSendingDiagnostics(false)
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
            disableViewTemporarily(it)
        }
    }

    private fun launchFeedbackEmail() {
        // The body starts with an empty line, followed by version, model and OS release lines, and
        // then whatever legal text the view model appends to the same builder.
        val message = buildString {
            appendLine()

            // If the package lookup throws, "Version: " has already been appended but no line
            // break follows it. The next line then reads "Version: Model: " followed by the model
            // name.
            try {
                append("Version: ")
                appendLine(
                    packageManager.getPackageInfo(packageName, 0).versionName
                )
            } catch (ignored: PackageManager.NameNotFoundException) { }

            append("Model: ")
            appendLine(Build.MODEL)

            append("OS version: ")
            appendLine(Build.VERSION.RELEASE)

            viewModel.appendLegalText(this)
        }
        SupportUtility.emailSupport(activity, message)
    }

    /**
     * Menu items are inflated only when the skin is a GarvelinSkin, using that skin's menuId. Any
     * other skin adds no items here.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        (skin as? GarvelinSkin)?.let {
            val menuId = it.menuId
            menuInflater.inflate(menuId, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // All item handling is delegated to the base class's redesign handler.
        return onOptionsItemSelectedRedesign(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops a pending diagnostics upload. The completion handler
        // registered in the click listener still clears the sending flag.
        activityScope.cancel("[${HelpActivity::class.simpleName}] onDestroy()")
    }
}
