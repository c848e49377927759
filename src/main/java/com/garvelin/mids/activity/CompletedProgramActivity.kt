/*
 * Shows the summary of a finished program: the last dose and insulin, an FBG graph built from the
 * adjustment history, and buttons to call the clinician, open the adjustment list and share
 * feedback. onCreate binds the views and reads the "completedData" and "dataAdjustments" extras
 * before initViews runs, since initViews reads both. Feedback state lives in MidsPrefs: the stored
 * "feedbackSent" marker hides the share button, and onResume opens the feedback dialog by itself
 * at most once. After a successful post, a thank-you text appears and mHandler hides it after a
 * delay; onDestroy cancels that pending hide.
 */
package com.garvelin.mids.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.ui.GarvelinButton
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.mids.R
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.core.MidsState
import com.garvelin.mids.gkmodel.GKPatientAdjustment
import com.garvelin.mids.model.MidsFeedback
import com.garvelin.mids.servertask.MidsFeedbackTask
import com.garvelin.mids.ui.MidsFbgGraphView
import com.garvelin.mids.ui.MidsFeedbackDialog
import com.garvelin.mids.util.FbgGraphUtil
import com.garvelin.mids.util.MidsPrefs
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil

class CompletedProgramActivity : GarvelinBaseActivity() {
    private lateinit var fbgGraphView: MidsFbgGraphView

    private lateinit var doseValue: GarvelinTextView
    private lateinit var insulinText: GarvelinTextView
    private lateinit var shareFeedbackButton: GarvelinButton
    private lateinit var callProviderButton: GarvelinButton
    private lateinit var adjustmentHistoryButton: RelativeLayout
    private lateinit var thankYouFeedbackText: GarvelinTextView

    private lateinit var mCompletedPlan: MidsState.CompletedPlanData
    private lateinit var mAdjustments:ArrayList<GKPatientAdjustment>

    private lateinit var activityToolbar: View

    /**
     * Milliseconds the thank-you text stays visible after a successful feedback post, so 5000 is 5
     * seconds.
     */
    val THANKS_FEEDBACK_REMOVE_DELAY: Long = 5000
    /**
     * A Handler created with no arguments binds to the creating thread's looper, which is the main
     * thread here because the field is set while the activity is constructed.
     */
    var mHandler: Handler = Handler()

    /**
     * Posted from onSuccess and removed in onDestroy, so it does not fire after the activity is
     * destroyed.
     */
    private val mRemoveThanksRunnable = Runnable { thankYouFeedbackText!!.visibility = View.GONE }

    private fun initViews() {
        doseValue.text = getString(R.string.mids_dose_with_units_string, mCompletedPlan.lastSelectedDose)

        insulinText.text = mCompletedPlan.lastInsulinName
        
        // The graph uses the same adjustments that the history button later passes to
        // AdjustmentListActivity.
        val fbgGraphUtil = FbgGraphUtil(mAdjustments)

        // The graph type is set first, then either the entries or the no-readings state is shown.
        fbgGraphView.initView(MidsFbgGraphView.GraphType.COMPLETED)
        if (fbgGraphUtil.hasData()) {
            fbgGraphView.refreshView(fbgGraphUtil.fbgGraphEntry)
        } else {
            fbgGraphView.showNoReadings()
        }
        
        // Only the exact "feedbackSent" marker hides the button; null or any other stored value
        // leaves it visible.
        if (MidsPrefs.getUserSentFeedback(this) != null && MidsPrefs.getUserSentFeedback(this) == "feedbackSent") {
            shareFeedbackButton.visibility = View.GONE
        }

        shareFeedbackButton.setOnClickListener {
            showShareFeedbackDialog()
        }

        callProviderButton.setOnClickListener {
            // The clinician phone is read from the shared MidsManager plan at click time, and the
            // !! throws if no plan is loaded.
            val treatmentPlan = MidsManager.sharedInstance().treatmentPlan

            AlertDialog.Builder(this)
                .setTitle(treatmentPlan!!.clinicianPhone)
                .setPositiveButton(
                    R.string.call
                ) { dialog, which ->
                    val intent = Intent(Intent.ACTION_DIAL)
                    // ACTION_DIAL only opens the dialer with the number filled in, so the user
                    // still places the call.
                    intent.data = Uri.parse("tel:" + MidsManager.sharedInstance().treatmentPlan!!.clinicianPhone)
                    startActivity(intent)
                }
                .setNegativeButton(
                    R.string.cancel,
                    null
                )
                .show()
        }

        adjustmentHistoryButton.setOnClickListener {
            val intent = Intent(this, AdjustmentListActivity::class.java)
            // The list goes under the same key that AdjustmentListActivity reads.
            intent.putExtra("dataAdjustments",mAdjustments)
            startActivity(intent)
        }
    }

    private fun showShareFeedbackDialog() {
        val dialog = MidsFeedbackDialog()
        dialog.setMidsFeedbackListener(object : MidsFeedbackDialog.MidsFeedbackDialogListener{
            override fun onShareClicked(options: MutableList<MidsFeedback.MidsFeedbackOptions>?) {
                // An empty selection just closes the dialog without posting anything.
                if (options!!.size > 0) {
                    val feedback: MidsFeedback = MidsFeedback(this@CompletedProgramActivity, options);
                    MidsFeedbackTask.Post(RetrofitUtil.createRetrofit(this@CompletedProgramActivity)).execute(
                        object : ApiListener<Void?>() {
                            override fun onPreExecute() {}
                            // On failure the stack trace is printed, the dialog stays open and the
                            // sent marker is not stored.
                            override fun onError(e: Throwable?) {
                                e?.printStackTrace()
                            }

                            // The marker is saved first, so later initViews and onResume calls
                            // treat feedback as sent. Dismissal allows state loss and is skipped
                            // when the dialog is detached, because this network callback can
                            // arrive after the activity saved its state.
                            override fun onSuccess(v: Void?) {
                                MidsPrefs.setUserSentFeedback(this@CompletedProgramActivity, "feedbackSent")
                                thankYouFeedbackText!!.visibility = View.VISIBLE
                                shareFeedbackButton!!.visibility = View.GONE
                                if (dialog.isAdded) dialog.dismissAllowingStateLoss()
                                mHandler.postDelayed(mRemoveThanksRunnable, THANKS_FEEDBACK_REMOVE_DELAY)
                            }
                        }, feedback)
                } else {
                    dialog.dismiss()
                }
            }

            // The dialog reports whether sharing is possible, and the activity passes that
            // straight back to the dialog's share button.
            override fun onEnableShareBtn(enable: Boolean) {
                dialog.enableShareBtn(enable);
            }
            override fun onCancelClicked() { dialog.dismiss() }
        })
        dialog.show(supportFragmentManager, "MidsFeedbackDialog")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mids_completed_program)

        activityToolbar = findViewById(R.id.activityToolbar)
        fbgGraphView = findViewById(R.id.fbgGraphView)
        doseValue = findViewById(R.id.doseValue)
        insulinText = findViewById(R.id.insulinText)
        shareFeedbackButton = findViewById(R.id.shareFeedbackButton)
        callProviderButton = findViewById(R.id.callProviderButton)
        adjustmentHistoryButton = findViewById(R.id.adjustmentHistoryButton)
        thankYouFeedbackText = findViewById(R.id.thankYouFeedbackText)

        // The cast throws if the extra is missing or of another type, so callers must supply a
        // CompletedPlanData.
        mCompletedPlan = intent.getSerializableExtra("completedData") as MidsState.CompletedPlanData
        // The list is copied into an ArrayList so it can be put back into an intent as a
        // parcelable list extra. A missing extra gives an empty list.
        mAdjustments = ArrayList(intent.getParcelableArrayListExtra<GKPatientAdjustment>("dataAdjustments") ?: emptyList())

        setSupportActionBar(activityToolbar.findViewById<View>(R.id.toolbar) as Toolbar?)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
            it.setTitle("")
            it.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.left_arrow_white))
        }

        val toolbarTitle = activityToolbar.findViewById<View>(R.id.toolbar_title) as GarvelinTextView
        // The toolbar shows the plan's date range instead of a fixed string.
        toolbarTitle.text = mCompletedPlan.dateRangeString

        initViews()
    }

    override fun onDestroy() {
        // The pending hide is removed before super so the runnable cannot touch views of a
        // destroyed activity.
        mHandler.removeCallbacks(mRemoveThanksRunnable)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            false
        }
        else -> false
    }

    override fun onResume() {
        super.onResume()

        // The auto-shown dialog needs two conditions: it has never been shown, and the stored
        // marker is null or "feedbackNotSent". The shown flag is saved before the dialog opens, so
        // later resumes skip it even if the user cancels.
        if (!MidsPrefs.getShareFeedbackShown(this)) {
            if (MidsPrefs.getUserSentFeedback(this) == null || MidsPrefs.getUserSentFeedback(this)
                == "feedbackNotSent") {
                MidsPrefs.putShareFeedbackShown(this, true)
                showShareFeedbackDialog()
            }
        }
    }
}
