/*
 * Stats card for food that works like the exercise card but with two values, average carbs and
 * calories, kept in the arguments bundle under the literal keys "carbs" and "calories". updateCard
 * writes fresh averages from HomeDataSource into the bundle and redraws. isCardEmpty decides
 * between the filled card in updateView and the empty prompt from createEmptyCard, whose button
 * opens the add-food deep link.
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

class FoodCardFragment : StatCardFragment() {

    companion object {
        fun newInstance(carbs: Float, calories: Float): FoodCardFragment {
            val fragment = FoodCardFragment()
            val args = Bundle()
            // These literal keys must match the ones read and written in isCardEmpty, updateCard
            // and updateView.
            args.putFloat("carbs", carbs)
            args.putFloat("calories", calories)
            fragment.arguments = args
            return fragment
        }
    }

    override fun createEmptyCard(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.createEmptyCard(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_empty_stat_card, container, false)
        setHeader(view, R.string.food, R.drawable.stats_card_food)
        val emptyStateMessageDisplay = view.findViewById<GarvelinTextView>(R.id.message)
        val button = view.findViewById<Button>(R.id.button)
        emptyStateMessageDisplay.setText(R.string.find_food_message)
        button.setText(R.string.log_food)
        button.setOnClickListener {
            EventBus.getDefault().post(EmptyStateClickedEvent("Log food"))
            // context!! throws if the fragment is detached when the click arrives; the path is
            // "/addevent/" plus the food type's deeplink value.
            DeepLinkUtility.internalDeepLink(context!!, java.lang.String.format("%s/%s", "/addevent", AddEvent.Type.FOOD.deeplinkValue), ParseDeepLinkActivity::class.java)
        }
        return view
    }

    override val isCardEmpty: Boolean get() {
        // Both values must be exactly 0f for the card to count as empty; carbs 0 with calories 120
        // still shows the filled card.
        return arguments!!.getFloat("carbs") == 0f && arguments!!.getFloat("calories") == 0f
    }

    override fun updateCard(dataSource: HomeDataSource) {
        // Takes the source's averages rather than totals; a null food section throws on !! before
        // either value is stored.
        arguments!!.putFloat("carbs", dataSource.food!!.averageCarbs)
        arguments!!.putFloat("calories", dataSource.food!!.averageCalories)
        updateCard(view)
    }

    override val cardLayout: Int get() {
        return R.layout.fragment_food_card
    }

    override fun updateView(view: View?) {
        if(isCardEmpty) return
        if(view != null) {
            setHeader(view, R.string.food_card, R.drawable.stats_card_food)

            val carbs = view.findViewById<GarvelinTextView>(R.id.carbs)
            val calories = view.findViewById<GarvelinTextView>(R.id.calories)

            // Carbs are locale-formatted as stored, while calories are rounded before formatting.
            carbs.text = InputUtility.parseNumberBasedOnLocale(arguments!!.getFloat("carbs"))
            calories.text = InputUtility.parseNumberBasedOnLocale(MathUtil.roundFloat(arguments!!.getFloat("calories")))
        }
    }
}
