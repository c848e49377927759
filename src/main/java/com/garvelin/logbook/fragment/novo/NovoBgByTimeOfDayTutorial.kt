/*
 * Shows a looping slideshow of eight tutorial frames (Monday to Sunday, then a whole-week frame),
 * each paired with a day label, inside an AlertDialog. initDialogView builds the view, picks the
 * 24h or 12h image set and shows frame 0 at once. onCreateDialog then posts imageSwitcherRunnable,
 * which shows one frame per run and reposts itself on imageView. The loop stops when the OK button
 * removes the callback or when onDestroyView does. imagePosition, tutorialImages and the
 * companion's tutorialText are shared by these steps, and one index walks both arrays.
 */
package com.garvelin.logbook.fragment.novo

import android.annotation.SuppressLint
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

class NovoBgByTimeOfDayTutorial : DialogFragment() {
    private val logger = Logging.getLogger(NovoBgByTimeOfDayTutorial::class.java.simpleName)
    /**
     * Index of the next frame to show in both tutorialImages and tutorialText, so the two arrays
     * must keep the same length (eight) and order.
     */
    private var imagePosition = 0
    private lateinit var imageView: ImageView
    private lateinit var dayText: GarvelinTextView
    private lateinit var tutorialDialog: Dialog
    private lateinit var tutorialImages: Array<Int>
    /**
     * Each run shows the frame at imagePosition and then advances it; after Monday (0) the index
     * becomes 1 and the next run comes in 750 ms. After the week frame (7) the index reaches 8,
     * wraps to 0 and the wait is 2000 ms, so the week frame stays up longest. The field is
     * nullable so the OK handler can mark the loop as stopped.
     */
    private var imageSwitcherRunnable: Runnable? = object : Runnable {
        override fun run() {
            imageView.setImageResource(tutorialImages[imagePosition])
            dayText.setText(tutorialText[imagePosition])
            imagePosition++
            if (imagePosition >= tutorialImages.size) {
                imagePosition = 0
                imageView.postDelayed(this, WEEK_DELAY)
            } else {
                imageView.postDelayed(this, DAYS_DELAY)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun initDialogView(): View {
        // Throws if the fragment is not attached to an activity; it is only called from
        // onCreateDialog.
        val inflater = activity!!.layoutInflater
        // Inflated with no parent because AlertDialog supplies the container, which is why the
        // lint warning is suppressed.
        val view = inflater.inflate(R.layout.novo_bg_by_time_of_day_tutorial, null)

        imageView = view.findViewById(R.id.tutorial_image)
        dayText = view.findViewById(R.id.day_text)
        val title = view.findViewById<GarvelinTextView>(R.id.tutorial_title)
        val subTitle = view.findViewById<GarvelinTextView>(R.id.tutorial_sub_text)
        val ok = view.findViewById<GarvelinTextView>(R.id.tutorial_text_ok)

        title.setText(R.string.bg_by_time_of_day_tutorial_title)
        subTitle.setText(R.string.bg_by_time_of_day_tutorial_subtitle)

        // Must run before the next line, because tutorialImages is lateinit and is first read
        // there.
        initTutorialImages()

        imageView.setImageResource(tutorialImages[imagePosition])
        dayText.setText(tutorialText[imagePosition])
        // Frame 0 is already on screen, so the first runnable run (after INITIAL_DELAY) shows
        // frame 1.
        imagePosition++

        ok.setOnClickListener {
            imageSwitcherRunnable?.let {
                // The field is cleared only when removal reports success; on failure the error is
                // logged and the runnable is kept, so onDestroyView tries to remove it again.
                if (!imageView.removeCallbacks(imageSwitcherRunnable)) {
                    logger.e("Error removing callback for image switching from mImageView")
                } else {
                    imageSwitcherRunnable = null
                }
            }
            tutorialDialog.dismiss()
        }

        return view
    }

    private fun initTutorialImages() {
        // date and time range depend on 24h or 12h format device setting
        tutorialImages = if (DateUtil.is24HourFormat(context)) {
            arrayOf(
                R.drawable.bg_tutorial_monday_24h,
                R.drawable.bg_tutorial_tuesday_24h,
                R.drawable.bg_tutorial_wednesday_24h,
                R.drawable.bg_tutorial_thursday_24h,
                R.drawable.bg_tutorial_friday_24h,
                R.drawable.bg_tutorial_saturday_24h,
                R.drawable.bg_tutorial_sunday_24h,
                R.drawable.bg_tutorial_week_24h
            )
        } else {
            arrayOf(
                R.drawable.bg_tutorial_monday_12h,
                R.drawable.bg_tutorial_tuesday_12h,
                R.drawable.bg_tutorial_wednesday_12h,
                R.drawable.bg_tutorial_thursday_12h,
                R.drawable.bg_tutorial_friday_12h,
                R.drawable.bg_tutorial_saturday_12h,
                R.drawable.bg_tutorial_sunday_12h,
                R.drawable.bg_tutorial_week_12h
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = initDialogView()
        val dialogBuilder = AlertDialog.Builder(context!!).apply {
            setView(view)
        }

        // Schedules the first switch 1250 ms after the dialog is built, which gives frame 0 a
        // longer first showing than the later 750 ms day frames.
        imageView.postDelayed(imageSwitcherRunnable, INITIAL_DELAY)

        tutorialDialog = dialogBuilder.create()
        return tutorialDialog
    }

    override fun onDestroyView() {
        // Stops the self-reposting loop so it does not keep touching imageView after the view is
        // torn down.
        imageSwitcherRunnable?.let { imageView.removeCallbacks(it) }
        super.onDestroyView()
    }

    companion object {
        /**
         * Labels are index-aligned with tutorialImages; the last entry matches the whole-week
         * frame.
         */
        private val tutorialText = arrayOf(
            R.string.monday,
            R.string.tuesday,
            R.string.wednesday,
            R.string.thursday,
            R.string.friday,
            R.string.saturday,
            R.string.sunday,
            R.string.one_week
        )

        private const val INITIAL_DELAY = 1250L
        private const val WEEK_DELAY = 2000L
        private const val DAYS_DELAY = 750L

        fun newInstance() = NovoBgByTimeOfDayTutorial()
    }
}
