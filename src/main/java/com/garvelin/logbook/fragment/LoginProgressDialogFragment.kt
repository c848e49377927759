/*
 * Shows login progress in a full-screen dialog as a percentage label and an arc on a progress
 * circle. Callers push values through loginProgressListener.setProgress, which updates both views
 * on the UI thread, hides the small spinner and restarts a countdown. If no update arrives within
 * SECONDS_UNTIL_SMALL_SPINNER milliseconds, SmallProgressTimerTask makes the spinner visible. The
 * Timer is created in onCreateDialog, so progress must not be pushed before the dialog exists.
 * onPause cancels the pending task, onDestroy cancels the Timer, and dismissOnResume defers
 * dismissal to the next onResume.
 */
package com.garvelin.logbook.fragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.LoginProgressCircle
import com.garvelin.logbook.R
import java.util.Timer
import java.util.TimerTask

class LoginProgressDialogFragment : DialogFragment() {
    private var progressSpinner: ProgressBar? = null
    private var progressTimer: Timer? = null
    private var progressTimerTask: SmallProgressTimerTask? = null
    private lateinit var loginProgressCircle: LoginProgressCircle
    private lateinit var percentageText: GarvelinTextView
    private var shouldDismiss = false
    val loginProgressListener: LoginProgressListener by lazy { LoginProgressListener() }


    /**
     * A cancelled TimerTask cannot be scheduled again, so each update cancels the old task and
     * schedules a new one; the spinner then appears only after a full quiet period. The !! fails
     * if onCreateDialog has not yet created the Timer.
     */
    private fun resetProgressTimer() {
        stopProgressTimer()
        progressTimerTask = SmallProgressTimerTask()
        progressTimer!!.schedule(progressTimerTask, SECONDS_UNTIL_SMALL_SPINNER.toLong())
    }

    /**
     * Cancels only the pending task and keeps the Timer, so resetProgressTimer can reuse it after
     * the fragment resumes.
     */
    private fun stopProgressTimer() {
        progressTimerTask?.cancel()
        progressTimerTask = null
    }

    /**
     * Useful when dismissing right away is not possible; the flag is checked in onResume and never
     * cleared.
     */
    fun dismissOnResume() {
        shouldDismiss = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rl = RelativeLayout(context)
        rl.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val dialog = Dialog(context!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.login_progress_dialog_fragment)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.YELLOW))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        percentageText = dialog.findViewById(R.id.percentage_textview)
        percentageText.text = getString(com.garvelin.logbook.R.string.value_int_percent, "0")
        loginProgressCircle = dialog.findViewById(R.id.circle)
        progressSpinner = dialog.findViewById(R.id.loading_spinner)
        @ColorInt val backgroundColor = ContextCompat.getColor(activity!!, R.color.surfaceBackgroundSecondary)
        @ColorInt val progressColor = ContextCompat.getColor(activity!!, R.color.actionPrimary)
        loginProgressCircle.setProgressBackgroundColor(backgroundColor)
        loginProgressCircle.setProgressColor(progressColor)
        // If the dialog is recreated, this cancels the previous Timer before replacing it, so no
        // second timer thread is left running.
        progressTimer?.cancel()
        progressTimer = Timer()
        return dialog
    }

    private inner class SmallProgressTimerTask : TimerTask() {
        /**
         * Runs on the Timer's background thread, so the visibility change is posted to the UI
         * thread; it returns if the fragment has no activity.
         */
        override fun run() {
            activity ?: return
            if (progressSpinner != null) {
                activity!!.runOnUiThread { progressSpinner!!.visibility = View.VISIBLE }
            }
        }
    }

    inner class LoginProgressListener {
        /**
         * i is a percentage; values outside 0 to 100 are not clamped and go straight into the
         * label and the angle.
         */
        fun setProgress(i: Int) {
            // Updates that arrive while the fragment is not attached are dropped.
            if (isAdded) {
                activity?.runOnUiThread {
                    if (progressSpinner != null) {
                        progressSpinner!!.visibility = View.INVISIBLE
                    }
                    resetProgressTimer()
                    percentageText.text = activity?.getString(com.garvelin.logbook.R.string.value_int_percent, i.toString())
                    // Maps the percentage to degrees, e.g. 25 gives 25/100*360 = 90; invalidate
                    // then forces the circle to redraw with the new angle.
                    loginProgressCircle.angle = (i.toFloat() / 100 * 360)
                    loginProgressCircle.invalidate()
                }
            }
        }
    }
    override fun onPause() {
        super.onPause()
        stopProgressTimer()
    }

    override fun onResume() {
        super.onResume()
        if (shouldDismiss) {
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        progressTimer?.cancel()
    }
    companion object {
        /**
         * Passed to Timer.schedule as a delay in milliseconds, so the spinner waits 3000 ms.
         */
        private const val SECONDS_UNTIL_SMALL_SPINNER = 3 * 1000

        fun newInstance(): LoginProgressDialogFragment {
            return LoginProgressDialogFragment()
        }
    }
}
