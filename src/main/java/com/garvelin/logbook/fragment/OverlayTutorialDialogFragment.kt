/*
 * Shows a tutorial dialog with fixed texts and an image that cycles through three drawables,
 * picking the 24-hour or 12-hour set from the device's time format. initDialogView inflates the
 * view, shows the first image and advances the index. onCreateDialog then posts
 * imageSwitcherRunnable, which shows the next image and posts itself again every IMAGE_TIME
 * milliseconds. The OK button removes that posted callback and dismisses the dialog.
 */
package com.garvelin.logbook.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging

class OverlayTutorialDialogFragment : DialogFragment() {
    private var tutorialDialog: Dialog? = null
    private var imageView: ImageView? = null
    private lateinit var tutorialImages: Array<Int>
    private var imagePosition = 0

    /**
     * Shows the image at imagePosition, advances it and wraps to 0 at the end. With three images,
     * after the initial 0 the ticks show 1, 2, 0, 1 and so on. The runnable posts itself again on
     * the image view, so it keeps running until it is removed.
     */
    private var imageSwitcherRunnable: Runnable? = object : Runnable {
        override fun run() {
            imageView?.setImageResource(tutorialImages[imagePosition])
            imagePosition++
            if (imagePosition >= tutorialImages.size) {
                imagePosition = 0
            }
            imageView?.postDelayed(this, IMAGE_TIME.toLong())
        }
    }

    private val logger: Logging = Logging.getLogger(OverlayTutorialDialogFragment::class.java.simpleName)

    private fun initDialogView(): View {
        val inflater = activity!!.layoutInflater
        val dialogView = inflater.inflate(R.layout.overlay_tutorial_dialog_fragment, null)
        imageView = dialogView.findViewById(R.id.tutorial_image)
        val title = dialogView.findViewById<GarvelinTextView>(R.id.tutorial_title)
        val subText = dialogView.findViewById<GarvelinTextView>(R.id.tutorial_sub_text)
        val textPart1 = dialogView.findViewById<GarvelinTextView>(R.id.tutorial_text_part_1)
        val textPart2 = dialogView.findViewById<GarvelinTextView>(R.id.tutorial_text_part_2)
        val textPart3 = dialogView.findViewById<GarvelinTextView>(R.id.tutorial_text_part_3)
        val textOk = dialogView.findViewById<GarvelinTextView>(R.id.tutorial_text_ok)

        title.setText(R.string.overlay_tutorial_title)
        subText.setText(R.string.overlay_tutorial_subtext)
        textPart1.text = resources.getText(R.string.overlay_tutorial_text_1)
        textPart2.text = resources.getText(R.string.overlay_tutorial_text_2)
        textPart3.text = resources.getText(R.string.overlay_tutorial_text_3)

        // Must run before tutorialImages is read, because the array is lateinit and assigned only
        // here.
        initTutorialImages()
        imageView?.setImageResource(tutorialImages[imagePosition])
        // Starting the runnable at index 1 makes its first tick show the second image instead of
        // repeating the first.
        imagePosition++

        textOk.setOnClickListener {
            // Clearing the field after a successful removal stops later clicks from trying again;
            // if removal reports false, the field is kept, the failure is logged and the dialog is
            // still dismissed.
            imageSwitcherRunnable?.let { runnable ->
                imageView?.let { view ->
                    if (view.removeCallbacks(runnable)) {
                        imageSwitcherRunnable = null
                    } else {
                        logger.e("Error removing callback for image switching from mImageView")
                    }
                }
            }
            tutorialDialog?.dismiss()
        }

        return dialogView
    }

    private fun initTutorialImages() {
        // The choice is made once, when the view is built; a change of time format while the
        // dialog is open does not switch the image set.
        tutorialImages = if (DateUtil.is24HourFormat(context)) arrayOf(
                R.drawable.overlay_tutorial_part_1_24h,
                R.drawable.overlay_tutorial_part_2_24h,
                R.drawable.overlay_tutorial_part_3_24h) else arrayOf(
                R.drawable.overlay_tutorial_part_1_12h,
                R.drawable.overlay_tutorial_part_2_12h,
                R.drawable.overlay_tutorial_part_3_12h)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView = initDialogView()
        val builder = AlertDialog.Builder(context!!)
        builder.setView(dialogView)
        // The first switch happens IMAGE_TIME after the dialog is built, so the first image also
        // stays up for 4000 ms.
        imageView?.postDelayed(imageSwitcherRunnable, IMAGE_TIME.toLong())
        tutorialDialog = builder.create()
        return tutorialDialog!!
    }

    companion object {
        /**
         * Milliseconds each tutorial image stays on screen.
         */
        private const val IMAGE_TIME = 4000

        fun newInstance(): OverlayTutorialDialogFragment {
            return OverlayTutorialDialogFragment()
        }
    }
}
