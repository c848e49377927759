/*
 * Shows a revised treatment plan as a sequence of one or two fragments, followed by a status
 * update once the user confirms. The index mCurrentFragment is the shared state: nextFragment and
 * onBackPressed move it, and it decides which buttons are visible, whether the close button shows,
 * and which fragment transaction runs. A ShareDataFragment step is added only when a consent is
 * needed, and its Yes or No buttons replace the OK button. Both the OK button and the consent
 * buttons end in sendStartRevision, which reports STARTED_REVISION and finishes the activity once
 * that succeeds. Views must be bound before the fragments are initialised, because the first
 * nextFragment call already changes button visibility.
 */
package com.garvelin.mids.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager

import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.mids.R
import com.garvelin.mids.core.MidsConfig
import com.garvelin.mids.core.MidsDialogManager
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.fragment.ShareDataFragment
import com.garvelin.mids.fragment.TreatmentPlanUpdatesFragment
import com.garvelin.mids.gkmodel.GKPatientAdjustment
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.mids.util.MidsPrefs
import com.garvelin.util.Logging

class TreatmentPlanUpdatedActivity : GarvelinBaseActivity() {

    /**
     * Ordered steps shown to the user. It stays null until initFragments runs and is rebuilt on
     * every new intent.
     */
    private var mPlanUpdateFragments: MutableList<GarvelinBaseFragment>? = null
    /**
     * Index into mPlanUpdateFragments for the step on screen. It is -1 only briefly, while
     * initFragments starts the first step.
     */
    private var mCurrentFragment: Int = 0

    private lateinit var mContinueButton: GarvelinButton
    private lateinit var mOkButton: GarvelinButton
    private lateinit var mClinicianName: String
    private lateinit var mCloseButton: ImageButton
    private lateinit var shareDataNoButton: GarvelinButton
    private lateinit var shareDataYesButton: GarvelinButton
    private lateinit var dataSharingButtonsLayout: LinearLayout

    private lateinit var mRevisedAdjustment: GKPatientAdjustment
    private var mErrorDialog: AlertDialog? = null
    /**
     * Guards sendStartRevision so repeated taps start at most one status update. It is reset only
     * when the update fails.
     */
    private var mMidsStatusUpdateTriggered: Boolean = false

    /**
     * On the consent step, the Yes/No layout replaces both Continue and OK whatever showOkButton
     * says. On any other step, showOkButton picks OK over Continue.
     */
    private fun adjustButtonVisibility(showOkButton: Boolean) {
        val isShareDataFragment = mPlanUpdateFragments!![mCurrentFragment] is ShareDataFragment
        if (isShareDataFragment) {
            mContinueButton.visibility = View.INVISIBLE
            mOkButton.visibility = View.INVISIBLE
            dataSharingButtonsLayout.visibility = View.VISIBLE
        } else {
            mContinueButton.visibility = if (showOkButton) View.INVISIBLE else View.VISIBLE
            mOkButton.visibility = if (showOkButton) View.VISIBLE else View.INVISIBLE
            dataSharingButtonsLayout.visibility = View.INVISIBLE
        }
    }

    private fun initFragments() {
        mPlanUpdateFragments = ArrayList()

        val revisedArguments = Bundle().apply {
            putString("clinician", mClinicianName)
            putParcelable("revisedAdjustment", mRevisedAdjustment)
        }

        val revisedFragment = TreatmentPlanUpdatesFragment()
        revisedFragment.arguments = revisedArguments
        mPlanUpdateFragments!!.add(revisedFragment)

        // The consent step is appended last, so the plan summary is always the first step.
        if (MidsManager.sharedInstance().shouldShowMidsConsent()) {
            val shareDataFragment = ShareDataFragment()
            shareDataFragment.viewInflatedListener = object : ShareDataFragment.OnViewInflatedListener {
                override fun onViewInflated(view: View) {
                    shareDataFragment.removeTopPadding(view)
                }
            }
            mPlanUpdateFragments!!.add(shareDataFragment)
        }
        // nextFragment() advances this to the first fragment
        mCurrentFragment = -1
        nextFragment()
    }

    private fun initListeners() {
        mContinueButton.setOnClickListener {
            nextFragment()
        }

        mOkButton.setOnClickListener {
            sendStartRevision()
        }

        shareDataYesButton.setOnClickListener {
            setNovoConsent(GKConsent.Choice.AGREE)
        }

        shareDataNoButton.setOnClickListener {
            setNovoConsent(GKConsent.Choice.DISAGREE)
        }

        mCloseButton.setOnClickListener { onBackPressed() }
    }

    private fun initViews() {
        mContinueButton = findViewById(R.id.continue_button)
        mOkButton = findViewById(R.id.ok_button)
        mCloseButton = findViewById(R.id.close_button)
        shareDataNoButton = findViewById(R.id.shareDataNoButton)
        shareDataYesButton = findViewById(R.id.shareDataYesButton)
        dataSharingButtonsLayout = findViewById(R.id.dataSharingButtonsLayout)
        initListeners()
    }

    /**
     * Each call advances one step and shows OK only on the last step. Example with two steps: the
     * first call goes from -1 to 0, which is not the last index (1), so Continue shows. Tapping
     * Continue moves to 1, which is the last index and is a ShareDataFragment, so Yes/No show.
     * With one step, index 0 is already last and OK shows at once.
     */
    private fun nextFragment() {
        mCurrentFragment++
        if (mCurrentFragment > 0) {
            mCloseButton.visibility = View.VISIBLE
        }
        if (mCurrentFragment == mPlanUpdateFragments!!.size - 1) {
            adjustButtonVisibility(true)
        } else {
            adjustButtonVisibility(false)
        }
        // If the index has moved past the last step, the button state is still updated but no
        // transaction is made.
        if (mCurrentFragment > mPlanUpdateFragments!!.size - 1) {
            return
        }
        val transaction = supportFragmentManager.beginTransaction()
        // Only later steps go on the back stack, so super.onBackPressed can pop them. The first
        // step enters with no animation and has no back-stack entry.
        if (mCurrentFragment > 0) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.out_to_left,
                    R.anim.enter_from_left, R.anim.out_to_right)
            transaction.addToBackStack(mPlanUpdateFragments!![mCurrentFragment].javaClass.name)
        } else {
            transaction.setCustomAnimations(0, 0, R.anim.enter_from_left, R.anim.out_to_right)
        }
        transaction.replace(R.id.fragment_holder, mPlanUpdateFragments!![mCurrentFragment])
        transaction.commit()
    }

    /**
     * The first callback records that the revised dialog was shown, reloads MIDS and closes the
     * screen. The second clears the guard so the user can try again.
     */
    private fun sendStartRevision() {
        logger.d(Logging.Tags.MIDS, "sendStartRevision(), flag : $mMidsStatusUpdateTriggered")

        if (!mMidsStatusUpdateTriggered) {
            mMidsStatusUpdateTriggered = true
            val currentTreatmentPlan = MidsManager.sharedInstance().getTreatmentPlan()
            val lastDose = MidsPrefs.getLastStartingDose(this)

            // The stored starting dose and insulin type are overwritten only when either one
            // differs from the current plan.
            if (lastDose != currentTreatmentPlan!!.startingDose
                    || currentTreatmentPlan.insulinType.jsonValue != MidsPrefs.getLastInsulinType(this)) {
                logger.d(Logging.Tags.MIDS, "Updating last starting dose: ${currentTreatmentPlan.startingDose}, "
                        + "insulin type: ${currentTreatmentPlan.insulinType}")
                MidsPrefs.putLastStartingDose(this, currentTreatmentPlan.startingDose)
                MidsPrefs.putLastInsulinType(this, currentTreatmentPlan.insulinType.jsonValue)
            }

            MidsManager.sharedInstance().updateStatusAndSync(GKTreatmentPlan.Status.STARTED_REVISION, null, {
                MidsPrefs.putShownRevisedDialog(this, true)
                logger.d(Logging.Tags.MIDS, "Status updated, calling mids reload and finishing")
                MidsManager.sharedInstance().reloadMids(this,false)
                finish()
            }, {
                mMidsStatusUpdateTriggered = false
                // Any error dialog already showing is dismissed first, so at most one is tracked
                // in mErrorDialog.
                if (mErrorDialog != null && mErrorDialog!!.isShowing) {
                    mErrorDialog!!.dismiss()
                    mErrorDialog = null
                }
                mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(this).show()
            })

            // Logged on every accepted tap, whether or not the status update later succeeds.
            EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.MIDS_TREATMENT_UPDATE_NOTIFICATION,
                    EventLoggingConstants.EventProperty.CLICKED_OK, true)
        }
    }

    /**
     * The choice is recorded before the same revision flow as OK runs, so either answer starts the
     * revision.
     */
    private fun setNovoConsent(choice: GKConsent.Choice) {
        ConsentsManager.consentTo(GKConsent.AgreementType.NOVO_MIDS, choice)
        sendStartRevision()
    }

    /**
     * When the app returns to the foreground, MIDS is reloaded with the main activity as context
     * and this screen closes. Without a main activity, nothing happens.
     */
    override fun appCameToForeground() {
        with (MidsConfig.sharedInstance()) {
            if (mainActivity == null ) {
                return
            }

            val mainActivity = this.mainActivity as Context
            MidsManager.sharedInstance().reloadMids(mainActivity, true)
            mErrorDialog?.dismiss()
            finish()
        }
    }

    override fun onBackPressed() {
        // Back does nothing on the first step, so this screen cannot be left by going back. The
        // close button is hidden there as well.
        if (mCurrentFragment == 0) {
            return
        }
        mCurrentFragment--
        if (mCurrentFragment == 0) {
            mCloseButton.visibility = View.INVISIBLE
        }
        // Moving back always leaves a step before the last one, so Continue is shown.
        adjustButtonVisibility(false)
        super.onBackPressed()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_mids_plan_updated)

        // A missing extra throws here, because both values are required to build the first
        // fragment.
        mRevisedAdjustment = intent.getParcelableExtra("revisedAdjustment")!!
        mClinicianName = intent.getStringExtra("clinician")!!

        initViews()
        initFragments()
    }

    /**
     * Reuses this instance for a new plan. It re-reads the extras, rebinds views and listeners,
     * pops every back-stack entry, and restarts the steps from the first one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        mRevisedAdjustment = intent.getParcelableExtra("revisedAdjustment")!!
        mClinicianName = intent.getStringExtra("clinician")!!
        initViews()
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        mCloseButton.visibility = View.INVISIBLE
        initFragments()
    }
}
