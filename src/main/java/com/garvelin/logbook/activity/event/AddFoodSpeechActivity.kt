/*
 * Runs a voice food search: speech is captured, shown, turned into a food search, and the chosen
 * foods are returned to the caller. The activity builds the view model and a SpeechSearchView in
 * onCreate. Recognizer callbacks go through speechListener to the view, and a final transcript
 * goes to viewModel.searchFood. Results come back through the observed foodsResult flow to
 * handleFoodResult and onFoodResultSuccess, which sets the result and finishes. Start and stop
 * analytics events share microphoneStartTimestamp, so every stop event carries the time of the
 * latest start. A network receiver is registered in onResume and unregistered in onPause.
 */
package com.garvelin.logbook.activity.event

import org.koin.android.ext.android.get
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData

import com.garvelin.data.gkmodels.GKFood
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.ui.SpeechSearchView
import com.garvelin.logbook.utility.GarvelinSpeechRecognizer
import com.garvelin.logbook.viewmodel.event.AddFoodSpeechActivityViewModel
import com.garvelin.util.DateUtil
import com.garvelin.util.IntentConstants
import com.garvelin.util.NetworkUtil
import com.segment.analytics.Properties

import java.util.ArrayList
import java.util.Date

import flavor.FactoryRegistry

/**
 * Subclasses can supply their own view through initSpeechSearchView and speechSearchView, and
 * their own result handling through onFoodResultSuccess.
 */
open class AddFoodSpeechActivity: LogbookBaseActivity() {

    // The view model arguments are resolved when the activity is constructed, the view model itself lazily
    protected val viewModel: AddFoodSpeechActivityViewModel by arrayOf<Any>(get<Context>()).let { args ->
        lazy {
            // The factory ignores modelClass and always builds AddFoodSpeechActivityViewModel from
            // the captured args; ViewModelProvider then keeps that instance across configuration
            // changes.
            ViewModelProvider(this,
                object: ViewModelProvider.Factory {
                    override fun <V : ViewModel> create(modelClass: Class<V>): V {
                        @Suppress("UNCHECKED_CAST")
                        return FactoryRegistry.newInstance(
                            AddFoodSpeechActivityViewModel::class.java,
                            *args
                        ) as V
                    }
                }).get(AddFoodSpeechActivityViewModel::class.java)
        }
    }
    /**
     * This is assigned in initViews during onCreate. onPause, onResume and the network block all
     * read it, so initViews must run before the receiver is registered in onResume.
     */
    private lateinit var speechRecognizer: GarvelinSpeechRecognizer
    private lateinit var networkChanged: NetworkStateChangedReceiver
    private var dialog: AlertDialog? = null
    /**
     * Set by each logStartEvent and repeated by logEndEvent, so start and stop events can be
     * paired.
     */
    private var microphoneStartTimestamp: String = ""
    protected open var speechSearchView: SpeechSearchView? = null

    /**
     * Every callback uses a safe call on speechSearchView, so callbacks that arrive after
     * onDestroy clears it do nothing.
     */
    private val speechListener = object:
        GarvelinSpeechRecognizer.GarvelinSpeechListener {
        override fun onStart() {
            speechSearchView?.onSpeechStart()
        }

        override fun onResultUpdate(result: String) {
            speechSearchView?.onSpeechResultUpdate(result, viewModel.hasInternet)
        }

        // The view decides whether to search; when it does, it calls back with the text, and
        // viewModel.searchFood starts the lookup whose result arrives through foodsResult.
        override fun onEnd(finalResult: String) {
            speechSearchView?.onSpeechEnd(finalResult, viewModel.hasInternet) {
                viewModel.searchFood(it)
            }
        }

        // The first lambda lets the view log a stop status. The trailing one dismisses any open
        // dialog before showing the permission dialog, so at most one stays referenced.
        override fun onError(errorCode: Int) {
            speechSearchView?.onSpeechError(
                errorCode,
                viewModel.hasInternet,
                { status -> logEndEvent(status) }
            ){
                dialog?.dismiss()
                dialog =
                    PermissionsUtil.getMicAndSpeechRecognitionDialog(this@AddFoodSpeechActivity).show()
            }
        }
    }

    /**
     * The view receives the error text too; only its success callback leads on to
     * onFoodResultSuccess.
     */
    private fun handleFoodResult(foods: ArrayList<GKFood>) {
        speechSearchView?.handleFoodResult(
            foods,
            viewModel.errorText,
            { status -> logEndEvent(status) }
        ){
            onFoodResultSuccess(foods)
        }
    }

    private fun logStartEvent() {
        microphoneStartTimestamp = DateUtil.formatDateAsExtendedISO8601String(Date())
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.AE_STARTED_FOOD_MIC,
            Properties().apply {
                put("food_mic_start_timestamp", microphoneStartTimestamp)
            }
        )
    }

    private fun updateConnectionUi() {
        speechSearchView?.updateConnectionUi(viewModel.hasInternet, viewModel.offlineText)
    }

    private fun updateListenButton() {
        speechSearchView?.updateListenButton(viewModel.checkMicRequirements())
    }

    /**
     * onCreate requires this to leave speechSearchView non-null, so an override must assign it.
     */
    protected open fun initSpeechSearchView() {
        speechSearchView = SpeechSearchView(this)
    }

    fun initViews () {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.empty)

        toolbar.findViewById<TextView>(R.id.toolbar_title).text = activity.getText(R.string.add_food)
        speechRecognizer = GarvelinSpeechRecognizer(activity, speechListener)
        // With no permission or no connection, a stop event is logged at once with that status;
        // permission is checked first.
        if (!viewModel.hasPermission()) {
            logEndEvent(EventLoggingConstants.SpeechStatus.NO_MICROPHONE_PERMISSION)
        } else if (!viewModel.hasInternet) {
            logEndEvent(EventLoggingConstants.SpeechStatus.NO_INTERNET_CONNECTION)
        }

        // If a session is already running, it is closed with OTHER before a new start event is
        // logged. This keeps start and stop events paired.
        speechSearchView?.setOnListenButtonClickListener {
            if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                Toast.makeText(this, "Voice recognition is not available", Toast.LENGTH_LONG).show()
            } else {
                if (viewModel.checkMicRequirements()) {
                    if (speechRecognizer.isListening()) {
                        logEndEvent(EventLoggingConstants.SpeechStatus.OTHER)
                    }

                    logStartEvent()

                    // Start recording
                    speechRecognizer.startListening()
                } else {
                    // When requirements are missing, a tap asks for the microphone permission
                    // instead of listening; the answer arrives in onRequestPermissionsResult.
                    PermissionsUtil.checkMicrophonePermission(activity)
                }
            }
        }

        updateListenButton()

        updateConnectionUi()
    }

    /**
     * Log an end event with a status.
     *
     * @param status A {@link com.garvelin.eventlogging.EventLoggingConstants.SpeechStatus} giving
     *                the speech recognition status.
     */
    protected fun logEndEvent(status: EventLoggingConstants.SpeechStatus, numberItems: Int = 0) {
        // numberItems defaults to 0; only onFoodResultSuccess passes a count.
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.AE_STOPPED_FOOD_MIC,
            Properties().apply {
                put("food_mic_start_timestamp", microphoneStartTimestamp)
                put("status", status.value)
                put("number_items", numberItems)
            }
        )
    }

    /**
     * Leaving by back or by the toolbar home button, which routes here, logs a stop with status
     * OTHER.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        logEndEvent(EventLoggingConstants.SpeechStatus.OTHER)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_food_speech)

        // Setup view
        initSpeechSearchView()
        requireNotNull(speechSearchView) {"speechSearchView must be initiated"}
        findViewById<FrameLayout>(R.id.speechContent).addView(speechSearchView)

        if (!viewModel.checkMicRequirements()) {
            logStartEvent()
        }
        // On loss of network, any running session is logged as ended, the ripple is switched off
        // and the recognizer is destroyed.
        networkChanged = NetworkStateChangedReceiver{
            val isNetworkAvailable = NetworkUtil.isNetworkAvailable(this)

            if (!isNetworkAvailable) {
                if (speechRecognizer.isListening()) {
                    // Start/End Status event
                    logEndEvent(EventLoggingConstants.SpeechStatus.NO_INTERNET_CONNECTION)
                }
                speechSearchView?.toggleRippleBackground(false)
                speechRecognizer.destroy()
            }

            // The view model and UI are updated only when availability differs from
            // viewModel.hasInternet, so repeated broadcasts with the same state change nothing.
            if (viewModel.hasInternet != isNetworkAvailable) {
                viewModel.onConnectionChange(isNetworkAvailable)

                // Update view
                updateConnectionUi()
                updateListenButton()
            }
        }

        initViews()
        // The observer is bound to this activity's lifecycle, so results are delivered only while
        // it is at least started.
        val data = viewModel.foodsResult.asLiveData()
        // The result starts empty (null) until a search has run.
        data.observe(this) { foods: ArrayList<GKFood>? ->
            foods?.let { handleFoodResult(it) }
        }
    }


    override fun onDestroy() {
        super.onDestroy()

        dialog?.dismiss()
        dialog = null

        speechSearchView = null
    }

    /**
     * For example, three foods log SUCCESS with number_items 3, return them under the "food" extra
     * with RESULT_SUCCESS, and close the activity.
     */
    protected open fun onFoodResultSuccess(foods: ArrayList<GKFood>) {
        logEndEvent(EventLoggingConstants.SpeechStatus.SUCCESS, foods.size)
        val data = Intent()
        data.putParcelableArrayListExtra("food", foods)
        setResult(IntentConstants.RESULT_SUCCESS, data)
        finish()
    }

    /**
     * Returns false even after handling home, so other handlers still see the selection.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return false
    }

    override fun onPause() {
        super.onPause()

        // Paired with the registration in onResume, so the receiver is registered only while the
        // activity is resumed.
        unregisterReceiver(networkChanged)

        if (speechRecognizer.isListening()) {
            logEndEvent(EventLoggingConstants.SpeechStatus.OTHER)
        }
        // The recognizer is destroyed on every pause; onResume starts it listening again.
        speechRecognizer.destroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // && binds tighter than ||. A grant refreshes the button, and so does a denial when the
        // rationale can still be shown. Only a denial without a rationale opens the app settings.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ||
            activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        ) {
            updateListenButton()
        } else {
            PermissionsUtil.showMicAppSettings(activity)
        }
    }

    override fun onResume() {
        super.onResume()
        val hasMicRequirements = viewModel.checkMicRequirements()
        // The isInitialized check guards a resume before initViews has assigned the recognizer; on
        // resume, listening restarts automatically when requirements are met.
        if (hasMicRequirements && ::speechRecognizer.isInitialized) {
            updateListenButton()
            speechRecognizer.startListening()
            logStartEvent()
        }
        // Listen to network state changes
        ContextCompat.registerReceiver(
            this,
            networkChanged,
            IntentFilter("networkChangeAction"),
            ContextCompat.RECEIVER_EXPORTED
        )
    }
}
