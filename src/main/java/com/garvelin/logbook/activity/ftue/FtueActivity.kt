/*
 * Shows the first-run screen: a swipeable pager of view-model-supplied fragments with a dot
 * indicator, plus sign-up and log-in buttons that each start a flow. On every resume it checks for
 * saved credentials and may route straight to the main screen, enrollment, or a login or welcome
 * flow. On start and on new intents it registers a Branch session whose callback can start an
 * activation flow when nothing is saved. The view model is created lazily through the flavor
 * registry, and `onCreate` must bind the views before `initViewPager` touches the pager and
 * indicator.
 */
package com.garvelin.logbook.activity.ftue

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.garvelin.eventlogging.EventLogging
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.dialogs.PickEnvironmentDialog
import com.garvelin.localpersistence.util.ClockSyncUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.flows.activationFlow
import com.garvelin.logbook.flows.garvelinLoginFlow
import com.garvelin.logbook.flows.garvelinLoginFlowNovoPostLoginOnly
import com.garvelin.logbook.flows.inboundNovoUserWelcomeFlow
import com.garvelin.logbook.flows.signupFlow
import com.garvelin.logbook.ftue.FtueUtility
import com.garvelin.logbook.ui.FtueButton
import com.garvelin.logbook.ui.FtueViewPagerIndicator
import com.garvelin.logbook.utility.AdherenceCardsUtility
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.logbook.viewmodel.LoginActivityViewModel
import com.garvelin.logbook.viewmodel.ftue.FtueActivityViewModel
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.util.MockUtil
import flavor.FactoryRegistry
import flow.FlowCoordinator
import app.preferences.AppPreferences
import io.branch.referral.Branch

@SuppressLint("ShowToast")
class FtueActivity : LogbookBaseActivity() {
    companion object {
        const val BACKED_OUT_OF_APP = 3
        private const val ACTIVATION_TYPE = "activation_type"
        private const val COUNTRY_OF_RESIDENCE = "country_of_residence"

    }

    // The view model instance comes from the flavor-specific factory, with this activity as its argument
    private val viewModel: FtueActivityViewModel by lazy {
        // The factory ignores `modelClass` and always asks the registry for an
        // `FtueActivityViewModel`, spreading `args` so the activity is the single constructor
        // argument; `ViewModelProvider` then keeps the instance in this activity's store.
        val args = arrayOf<Any>(this)
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <V : ViewModel> create(modelClass: Class<V>): V {
                return FactoryRegistry.create(FtueActivityViewModel::class.java, *args) as V
            }
        }).get(FtueActivityViewModel::class.java)
    }

    private lateinit var signUpButton: FtueButton
    private lateinit var logInButton: FtueButton
    private lateinit var buttonDivider: View
    private lateinit var viewPagerIndicator: FtueViewPagerIndicator
    private lateinit var viewPager: ViewPager2
    private lateinit var fragmentManager: FragmentManager

    private var pickEnvironmentDialog: PickEnvironmentDialog? = null

    private val branchReferralInitListener = Branch.BranchReferralInitListener { referringParams, _ ->
        val uniqueCode: String? = referringParams?.optString("unique_code")
        val countryOfResidence: String? = referringParams?.optString("country_of_residence")
        // A null `referringParams` makes `uniqueCode` null and ends here, and an empty code ends
        // here too, so the logged dump shows "null" or the received params.
        if (uniqueCode == null || uniqueCode.isEmpty()) {
            logger.w("Unable to find uniqueCode, dumping params: " + referringParams?.toString())
            return@BranchReferralInitListener
        }

        // Past the guard `referringParams` is non-null, and activation only starts for a user
        // without saved credentials, with segment logging set up first using the same country.
        if (!isCredentialsSaved()) {
            val activationType: String? = referringParams.optString("activation_type")
            EventLogging.initSegmentLogging(this, countryOfResidence)
            FlowCoordinator.start(activationFlow(uniqueCode, countryOfResidence, activationType), this)
        }
    }

    private fun checkIfActivationEnrollmentStarted() {
        if (!viewModel.enrollmentHasStarted()) return
        startActivity(Intent(this, FtueDeviceTypeSelectionActivity::class.java))
    }

    private fun initViewPager() {
        val adapter = FtueViewPagerAdapter(this, viewModel.pages)
        viewPager.adapter = adapter
        // `onPageSelected` keeps the dots in step and counts selections, including ones caused by
        // tapping a dot. `onResume` resets the count to 0, so it measures selections since the
        // last resume.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                viewPagerIndicator.setSelectedDot(position)
                viewModel.swipeCount++
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Setting `currentItem` fires `onPageSelected`, which moves the selected dot, so the
        // listener does not update the indicator itself.
        viewPagerIndicator.setOnDotSelectedListener { position: Int ->
            viewPager.currentItem = position
        }
        viewPagerIndicator.setDots(viewModel.pages.size)
    }

    private fun isNovoUserDobSet(): Boolean {
        return viewModel.isUserDobSet()
    }

    /**
     * With saved credentials and a DOB, the branches are tried in order. A user who has not
     * started enrollment and is not an inbound Novo user goes to the main activity. An inbound
     * Novo user gets the welcome flow. Anyone else starts enrollment only when no flow is running,
     * otherwise nothing happens. Saved credentials without a DOB get the post-login-only flow, and
     * no credentials leaves the pager showing.
     */
    private fun skipLoginIfCredentialsSaved() {
        if (isCredentialsSaved()) {
            // Reset the static flag that tracks whether the alert dialogs were shown
            mAlertDialogShown = false
        }

        if (isCredentialsSaved() && isNovoUserDobSet()) {
            when {
                !AppPreferences.isEnrollmentStarted(this) && !LoginActivityViewModel(this).isInboundNovoUser() -> {
                    FtueUtility.setCrashlyticsUserId(this)
                    setPushPreferences()
                    FtueUtility.startMainActivity(this, intent?.extras)
                    ClockSyncUtility.updateServerOffset(this)
                    // The server sync only runs inside the callback that `checkReminders` invokes,
                    // so it starts after the reminder check rather than alongside it.
                    AdherenceCardsUtility.checkReminders(this) {
                        ServerSyncUtility.sync(applicationContext, LogbookServerSyncUtility.Listener(this))
                    }
                }
                LoginActivityViewModel(this).isInboundNovoUser() -> {
                    FlowCoordinator.start(inboundNovoUserWelcomeFlow(), this)
                }
                FlowCoordinator.currentFlow() == null -> {
                    FtueUtility.startEnrollment(this)
                }
            }
        } else if (isCredentialsSaved() && !isNovoUserDobSet()) {
            FlowCoordinator.start(garvelinLoginFlowNovoPostLoginOnly(), this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only an activity that is not the task root can finish early, and it returns before any
        // views are bound.
        if (!isTaskRoot && viewModel.shouldFinish(intent)) {
            finish()
            return
        }

        viewModel.setUp()
        setContentView(R.layout.activity_ftue)

        viewPager = findViewById(R.id.viewPager)
        viewPagerIndicator = findViewById(R.id.viewPagerIndicator)
        signUpButton = findViewById(R.id.signUpButton)
        logInButton = findViewById(R.id.logInButton)
        buttonDivider = findViewById(R.id.button_divider)

        // The alert dialogs are skipped under tests and shown at most once while the static flag
        // stays false; `skipLoginIfCredentialsSaved` sets it back to false when credentials exist.
        if (!MockUtil.isRunningTest() && GarvelinBaseActivity.mAlertDialogShown == false) {
            handleAlertDialogs()
        }

        fragmentManager = supportFragmentManager

        initViewPager()

        signUpButton.setOnClickListener {
            viewModel.logSignupClicked()
            FlowCoordinator.start(signupFlow(), this)
        }

        logInButton.setOnClickListener {
            FlowCoordinator.start(garvelinLoginFlow(), this)
        }
        // The divider and the sign-up button always share the same visibility.
        buttonDivider.visibility = viewModel.getSignUpButtonVisibility()
        signUpButton.visibility = viewModel.getSignUpButtonVisibility()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.ftue, menu)
        // The environment picker item is inflated but always hidden.
        menu.findItem(R.id.mniPickEnvironment).setVisible(false)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent) {
        // Storing the new intent first means later `intent` reads see it, then Branch is
        // re-initialised with the same callback.
        setIntent(intent)
        Branch
                .sessionBuilder(this)
                .withCallback(branchReferralInitListener)
                .reInit()
    }

    override fun onPause() {
        super.onPause()
        pickEnvironmentDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Routing runs before the enrollment check, and both run on every return to this screen.
        skipLoginIfCredentialsSaved()
        checkIfActivationEnrollmentStarted()
        setPushPreferences()
        viewModel.swipeCount = 0
    }

    override fun onStart() {
        super.onStart()
        // Each start hands Branch the current intent's data URI together with the referral
        // callback.
        Branch
                .sessionBuilder(this)
                .withCallback(branchReferralInitListener)
                .withData(intent.data)
                .init()
    }

    private inner class FtueViewPagerAdapter(activity: FragmentActivity, private val pages: List<Fragment>) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int = pages.size
        /**
         * The adapter hands back the fragment instance already held in `pages` at that position
         * rather than building a new one.
         */
        override fun createFragment(position: Int): Fragment = pages[position]
    }
}
