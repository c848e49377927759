/*
 * Shows one Material Snackbar at a time to report server sync status: syncing, offline, or a
 * success or failure result. show and showOffline first call dismiss, then build an indefinite
 * snackbar with a transparent background and insert an inflated custom layout into it.
 * updateSnackbar turns the current snackbar into a result in place and schedules an auto-dismiss
 * on the main thread. The snackbar, its kind and the shown flag are shared state on this
 * singleton.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.airbnb.lottie.LottieAnimationView
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.logbook.R
import com.google.android.material.snackbar.Snackbar

object ServerSyncSnackbarHelper {
    /**
     * Set to true by dismiss only when a SUCCESS or FAILURE snackbar is closed; nothing here
     * resets it.
     */
    var serverSyncSnackbarShown = false
    /**
     * Null while no snackbar is shown; set by show, showOffline and updateSnackbar, and cleared by
     * dismiss.
     */
    var kindShowing: Kind? = null
        private set

    private var snackbar: Snackbar? = null

    private const val AUTO_DISMISS_DELAY: Long = 8000

    var lastServerSyncError: Boolean = false

    fun getNetworkStateChangedIntentFilter(): IntentFilter {
        return IntentFilter().apply {
            // Only broadcasts sent with exactly this custom action string match the filter.
            addAction("networkChangeAction")
        }
    }

    private fun getCustomSnackbarLayoutWithText(context: Context, stringResId: Int): View {
        val customSnackbarLayoutView =
            LayoutInflater.from(context).inflate(R.layout.view_server_sync_snackbar, null)
        customSnackbarLayoutView.findViewById<GarvelinTextView>(R.id.text).setText(stringResId)
        return customSnackbarLayoutView
    }

    private fun getSnackBarLayout(snackBar: Snackbar, bottomBarShowing: Boolean): Snackbar.SnackbarLayout {
        snackBar.view.setBackgroundColor(Color.TRANSPARENT)
        val layout = snackBar.view as Snackbar.SnackbarLayout
        // With a bottom bar, 50 dp of padding lifts the content above it; otherwise the padding is
        // 0.
        layout.setPadding(0, 0, 0, getSnackbarBottomPadding(snackBar.context, bottomBarShowing))
        // The listener returns false, so it does not consume events; updateSnackbar removes it
        // once a result is shown.
        layout.setOnTouchListener { _, _ -> false }
        return layout
    }

    private fun getSnackbarBottomPadding(context: Context, bottomBarShowing: Boolean): Int {
        return if (bottomBarShowing) {
            PixelUtility.dpToPixels(context.resources, 50)
        } else {
            0
        }
    }

    fun show(view: View, bottomBarShowing: Boolean = false) {
        val context = view.context
        // Dismissing first records serverSyncSnackbarShown for a previous result before
        // kindShowing is overwritten.
        dismiss()
        kindShowing = Kind.SYNCING
        snackbar = Snackbar.make(
            view,
            "",
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar?.run {
            val snackBarLayout = getSnackBarLayout(this, bottomBarShowing)
            val customSnackbarLayoutWithText = getCustomSnackbarLayoutWithText(context, R.string.syncing_data_keep_app_open)
            // Index 0 puts the custom view before the snackbar's own content, whose text is empty.
            snackBarLayout.addView(customSnackbarLayoutWithText, 0)
            show()
        }
    }

    fun dismiss() {
        if (kindShowing == Kind.SUCCESS || kindShowing == Kind.FAILURE) {
            serverSyncSnackbarShown = true
        }
        snackbar?.dismiss()
        snackbar = null
        kindShowing = null
    }

    fun updateSnackbar(success: Boolean) {
        // Does nothing when no snackbar is current, for example after dismiss.
        snackbar?.run {
            val layout = this.view
            layout.setOnTouchListener(null) //Stop blocking touch
            val iconViewObject = layout.findViewById<LottieAnimationView>(R.id.lottieView)
            val textViewObject = layout.findViewById<GarvelinTextView>(R.id.text)
            val closeButton = layout.findViewById<AppCompatImageView>(R.id.closeBtn)
            // The close button is only made visible once a result is shown.
            closeButton.visibility = View.VISIBLE
            closeButton.setOnClickListener {
                this@ServerSyncSnackbarHelper.dismiss()
            }
            if (success) {
                kindShowing = Kind.SUCCESS
                iconViewObject?.run {
                    loop(false)
                    repeatCount = 0
                    setAnimation(R.raw.sync_success)
                    playAnimation()
                }
                textViewObject.setText(R.string.syncing_data_done)
            } else {
                kindShowing = Kind.FAILURE
                iconViewObject?.setImageResource(R.drawable.sync_error)
                textViewObject.setText(R.string.syncing_data_error)
            }
            val handler = Handler(Looper.getMainLooper())
            val resultSnackbar = this
            handler.postDelayed({
                // The identity check stops a stale callback from closing a newer snackbar. For
                // example, if a result is shown at 0 s and show runs at 3 s, the callback at 8 s
                // sees a different snackbar and does nothing.
                if (this@ServerSyncSnackbarHelper.snackbar === resultSnackbar) {
                    this@ServerSyncSnackbarHelper.dismiss()
                }
            }, AUTO_DISMISS_DELAY)
        }
    }

    fun showOffline(view: View, bottomBarShowing: Boolean = false) {
        val context = view.context
        dismiss()
        kindShowing = Kind.OFFLINE
        snackbar = Snackbar.make(
            view,
            "",
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar?.run {
            val snackBarLayout = getSnackBarLayout(this, bottomBarShowing)
            val customSnackbarLayoutWithText = getCustomSnackbarLayoutWithText(context, R.string.syncing_data_no_internet).also { view ->
                view.findViewById<LottieAnimationView>(R.id.lottieView)?.setImageResource(R.drawable.no_wifi)
            }
            snackBarLayout.addView(customSnackbarLayoutWithText, 0)
            show()
        }
    }


    /**
     * kindShowing holds one of these values while a snackbar is visible, or null otherwise.
     */
    enum class Kind {
        SYNCING,
        SUCCESS,
        FAILURE,
        OFFLINE,
    }

}
