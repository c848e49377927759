/*
 * Shows the welcome kit screen in an enrollment flow and returns control to FlowCoordinator when
 * the user taps done or goes back. onCreate binds the views, then hands the intent and one shared
 * ApiListener to the view model before the views are set up. A product order error from that
 * listener opens a try-again dialog whose action reruns the order task with the same listener.
 */
package com.garvelin.logbook.activity.ftue

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.garvelin.library.utilities.SupportUtility
import com.garvelin.library.utilities.flavoredViewModel
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.WelcomeKitActivityViewModel
import com.garvelin.networking.ApiListener
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.MockUtil
import flow.FlowCoordinator
import app.preferences.AppPreferences
import org.koin.android.ext.android.get

class WelcomeKitActivity : LogbookBaseActivity() {

    private lateinit var welcomeKitDone: Button
    private lateinit var welcomeKitImage: ImageView

    private val viewModel: WelcomeKitActivityViewModel by flavoredViewModel(get<Context>())

    /**
     * Pre-execute and success do nothing, so only an error has a visible effect.
     */
    private val productOrderListener = object : ApiListener<Void?>() {
        override fun onPreExecute() {
        }

        override fun onSuccess(v: Void?) {
        }

        override fun onError(e: Throwable?) {
            showProductOrderError()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_welcome_kit)

        welcomeKitDone = findViewById(R.id.welcomeKitDone)
        welcomeKitImage = findViewById(R.id.welcomeKitImage)

        // Runs before initViews, so the view model has seen the intent before getImageDrawable is
        // called.
        viewModel.setup(intent, productOrderListener)
        initViews()
    }

    override fun getSkinnableChildren(): List<Any> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    /**
     * Does not call super, so the activity is not simply popped; it records the hardware flag and
     * FlowCoordinator picks the next step.
     */
    override fun onBackPressed() {
        viewModel.updateHasHardwareAlready()

        FlowCoordinator.proceed(this)
    }

    private fun initViews() {
        setUpToolbarTitle(R.string.welcome_kit, showBackButton = isRedesign, isRedesign = false)

        // Clears the stored enrollment data and the started flag before advancing.
        welcomeKitDone.setOnClickListener {
            AppPreferences.setGenericEnrollmentData(
                applicationContext,
                null,
            )
            AppPreferences.setEnrollmentStarted(applicationContext, false)
            FlowCoordinator.proceed(this)
        }

        welcomeKitImage.setImageResource(viewModel.getImageDrawable())
    }

    private fun showProductOrderError() {
        // During a test run the error is dropped and no dialog appears.
        if (MockUtil.isRunningTest()) {
            return
        }

        SupportUtility.showTryAgainContactSupportDialog(
            activity,
            R.string.error,
            R.string.product_store_error_message,
        ) {
            // Retry reuses the same listener, so a repeated failure reaches this method again.
            viewModel.executeProductOrderTask(productOrderListener)
        }
    }
}
