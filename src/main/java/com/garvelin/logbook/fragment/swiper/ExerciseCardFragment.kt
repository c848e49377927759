/*
 * Stats card for exercise that keeps steps, duration and miles in the fragment's arguments bundle
 * rather than in fields, so newInstance, updateCard, isCardEmpty and updateView all read and write
 * the same three keys. updateCard copies fresh values from a HomeDataSource into the bundle and
 * then redraws. updateView fills the card layout unless all three values are zero, in which case
 * it returns early and createEmptyCard supplies the prompt to log activity.
 */
package com.garvelin.logbook.fragment.swiper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garvelin.i18n.InputUtility
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.DeepLinkUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ParseDeepLinkActivity
import com.garvelin.logbook.datasource.HomeDataSource
import com.garvelin.logbook.events.EmptyStateClickedEvent
import math.MathUtil
import org.greenrobot.eventbus.EventBus

class ExerciseCardFragment : StatCardFragment() {

    companion object {
        private const val STEPS_NAME = "steps"
        private const val DURATION_NAME = "duration"
        private const val MILES_NAME = "miles"

        /**
         * Stores the three values under the companion keys; a fragment created without arguments
         * would make every requireArguments call below throw.
         */
        fun newInstance(steps: Float, duration: Float, miles: Float): ExerciseCardFragment {
            val fragment = ExerciseCardFragment()
            val args = Bundle()
            args.putFloat(STEPS_NAME, steps)
            args.putFloat(DURATION_NAME, duration)
            args.putFloat(MILES_NAME, miles)
            fragment.arguments = args
            return fragment
        }
    }

    override fun createEmptyCard(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.createEmptyCard(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_empty_stat_card, container, false)
        setHeader(view, R.string.exercise, R.drawable.stats_card_exercise)
        val emptyStateMessageDisplay = view.findViewById<GarvelinTextView>(R.id.message)
        val button = view.findViewById<Button>(R.id.button)
        emptyStateMessageDisplay.setText(R.string.log_activity_message)
        button.setText(R.string.log_activity)
        button.setOnClickListener {
            // Posts the empty-state click event first, then opens the add-event deep link, built
            // as "/addevent/" followed by the exercise type's deeplink value.
            EventBus.getDefault().post(EmptyStateClickedEvent("Log activity"))
            DeepLinkUtility.internalDeepLink(requireContext(), java.lang.String.format("%s/%s", "/addevent", AddEvent.Type.EXERCISE.deeplinkValue), ParseDeepLinkActivity::class.java)
        }
        return view
    }

    override val isCardEmpty: Boolean get() {
        // The card counts as empty only when every value is exactly 0f; for example steps 0,
        // duration 0 and miles 0.5 still counts as data.
        return requireArguments().getFloat(STEPS_NAME) == 0f && requireArguments().getFloat(DURATION_NAME) == 0f && requireArguments().getFloat(MILES_NAME) == 0f
    }

    override fun updateCard(dataSource: HomeDataSource) {
        // Each read uses !!, so a data source with a null exercise throws here before anything is
        // stored.
        requireArguments().putFloat(STEPS_NAME, dataSource.exercise!!.steps)
        requireArguments().putFloat(DURATION_NAME, dataSource.exercise!!.duration)
        requireArguments().putFloat(MILES_NAME, dataSource.exercise!!.miles)
        updateCard(view)
    }

    override val cardLayout: Int get() {
        return R.layout.fragment_exercise_card
    }

    override fun updateView(view: View?){
        // An empty card is left untouched, so zeros are never written into the filled layout.
        if(isCardEmpty) return

        view?.apply {
            setHeader(view, R.string.exercise_card, R.drawable.stats_card_exercise)

            val steps = view.findViewById<GarvelinTextView>(R.id.steps)
            val duration = view.findViewById<GarvelinTextView>(R.id.duration)
            val miles = view.findViewById<GarvelinTextView>(R.id.miles)

            // Steps are rounded then locale-formatted, duration is rounded and printed with plain
            // toString, and miles are locale-formatted without rounding.
            steps.text = InputUtility.parseNumberBasedOnLocale(MathUtil.roundFloat(requireArguments().getFloat(STEPS_NAME)))
            duration.text = MathUtil.roundFloat(requireArguments().getFloat(DURATION_NAME)).toString()
            miles.text = InputUtility.parseNumberBasedOnLocale(requireArguments().getFloat(MILES_NAME))
        }
    }
}
