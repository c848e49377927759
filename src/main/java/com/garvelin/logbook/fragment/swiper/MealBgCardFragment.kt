/*
 * Shows a card with the average blood glucose before and after meals, or an empty-state card
 * asking the user to tag readings when both averages are zero. Both averages are kept as floats in
 * the fragment's arguments: newInstance seeds them, and updateCard overwrites them from the data
 * source before handing off to the base class. The base class either swaps between the full and
 * empty layouts or calls updateView, which reads the averages back and has setMealText render each
 * one in the user's meter units and reading color.
 */
package com.garvelin.logbook.fragment.swiper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.i18n.InputUtility
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.AdapterUtility
import com.garvelin.library.utilities.DeepLinkUtility
import com.garvelin.library.utilities.ReadingDisplayUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ParseDeepLinkActivity
import com.garvelin.logbook.datasource.HomeDataSource
import com.garvelin.logbook.events.EmptyStateClickedEvent
import com.garvelin.util.ConversionUtil
import kotlin.math.roundToInt
import app.preferences.AppPreferences
import org.greenrobot.eventbus.EventBus

class MealBgCardFragment : StatCardFragment() {

    /**
     * Converts an internal-unit reading to mg/dL and rounds to the nearest whole number, so a
     * converted 99.6 shows as 100.
     */
    private fun getRoundedBgMgdl(bg: Int): Int {
        return ConversionUtil.internalToMgdl(bg).roundToInt()
    }

    private lateinit var preferences: GKPreferences

    override val cardLayout: Int
        get() = R.layout.fragment_meal_bg_card

    /**
     * A single nonzero average is enough for the full card; the zero one then shows the no-value
     * text in mg/dL.
     */
    override val isCardEmpty: Boolean
        get() = arguments!!.getFloat(BEFORE_MEAL_AVERAGE_NAME) == 0.0f && arguments!!.getFloat(
            AFTER_MEAL_AVERAGE_NAME
        ) == 0.0f

    /**
     * The averages must be stored before the base updateCard runs, because isCardEmpty and
     * updateView both read them from the arguments.
     */
    override fun updateCard(dataSource: HomeDataSource) {
        arguments!!.putFloat(
            BEFORE_MEAL_AVERAGE_NAME,
            dataSource.glucose!!.beforeMeal
        )
        arguments!!.putFloat(
            AFTER_MEAL_AVERAGE_NAME,
            dataSource.glucose!!.afterMeal
        )
        updateCard(view)
    }

    override fun updateView(view: View?) {
        if (isCardEmpty || view == null) {
            return
        }

        setHeader(view, R.string.meal_bg, R.drawable.stats_card_apple)

        val beforeMealView: GarvelinTextView = view.findViewById(R.id.beforeMeal)
        val afterMealView: GarvelinTextView = view.findViewById(R.id.afterMeal)
        val beforeMealUnitsView: GarvelinTextView = view.findViewById(R.id.beforeMealUnits)
        val afterMealUnitsView: GarvelinTextView = view.findViewById(R.id.afterMealUnits)

        // The float average is truncated, not rounded, to an Int internal reading. The last
        // argument only feeds the color lookup: 1 for before meal, 2 for after meal.
        setMealText(
            beforeMealView,
            beforeMealUnitsView,
            arguments!!.getFloat(BEFORE_MEAL_AVERAGE_NAME).toInt(),
            1
        )

        setMealText(
            afterMealView,
            afterMealUnitsView,
            arguments!!.getFloat(AFTER_MEAL_AVERAGE_NAME).toInt(),
            2
        )
    }

    override fun createEmptyCard(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Called only so the base class records that the empty layout is shown; its null result is
        // ignored.
        super.createEmptyCard(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_empty_stat_card, container, false)
        setHeader(view, R.string.meal_bg, R.drawable.stats_card_apple)

        val textView: TextView = view.findViewById<GarvelinTextView>(R.id.message)
        val button = view.findViewById<Button>(R.id.button)

        textView.setText(R.string.tag_bgs_message)
        button.setText(R.string.tag_bgs)

        // Posts an EmptyStateClickedEvent on the default EventBus, then opens the history screen
        // through ParseDeepLinkActivity.
        button.setOnClickListener {
            EventBus.getDefault().post(EmptyStateClickedEvent("Tag your BG"))
            val activity = context!!
            DeepLinkUtility.internalDeepLink(activity, "/history", ParseDeepLinkActivity::class.java)
        }

        return view
    }

    private fun setMealText(textView: TextView?, units: TextView, bgInternal: Int, bgType: Int) {
        textView ?: return

        // Reloaded on every call, so the current meter-unit setting is used at render time.
        preferences = AppPreferences.getGKPreferences(context)

        val unit = BloodGlucoseUnits.getUnitFromValue(preferences.meterUnits)

        // The HI and LO values show a label and hide the units view. mg/dL shows a whole number,
        // and mmol/L shows one decimal place.
        if (bgInternal == GKReading.BG_VALUE_HI) {
            textView.setText(R.string.bg_high)
            units.visibility = View.INVISIBLE
        } else if (bgInternal == GKReading.BG_VALUE_LO) {
            textView.setText(R.string.bg_low)
            units.visibility = View.INVISIBLE
        } else if (unit == BloodGlucoseUnits.MGDL) {
            val roundedMgdl = getRoundedBgMgdl(bgInternal)
            textView.text = if (roundedMgdl == 0) getString(R.string.no_value) else roundedMgdl.toString()
            units.visibility = View.VISIBLE
        } else if (unit == BloodGlucoseUnits.MMOL) {
            textView.text = InputUtility.formatNumber(ReadingDisplayUtil.getBgMmol(bgInternal), 1)
            units.visibility = View.VISIBLE
        }

        // Color and units text are applied after the branches, so HI and LO readings get them too,
        // even though their units view is hidden.
        val textColor = AdapterUtility.getTextColorForReading(preferences, bgInternal, bgType)
        textView.setTextColor(textColor)
        units.setTextColor(textColor)
        if (unit!!.value == BloodGlucoseUnits.MGDL.value) {
            units.setText(R.string.mg_dl)
        } else {
            units.setText(R.string.mmol)
        }
    }

    companion object {
        private const val BEFORE_MEAL_AVERAGE_NAME = "beforeMealAverage"
        private const val AFTER_MEAL_AVERAGE_NAME = "afterMealAverage"

        fun newInstance(beforeMealAverage: Float, afterMealAverage: Float): MealBgCardFragment {
            val fragment = MealBgCardFragment()
            val bundle = Bundle()
            bundle.putFloat(BEFORE_MEAL_AVERAGE_NAME, beforeMealAverage)
            bundle.putFloat(AFTER_MEAL_AVERAGE_NAME, afterMealAverage)
            fragment.arguments = bundle
            return fragment
        }
    }
}
