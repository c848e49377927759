/*
 * Builds the stat cards shown in a ViewPager from a HomeDataSource and keeps them in sync. Cards
 * with data come first in a fixed order, and the empty cards are used only when no card has data.
 * The card fragments are created on the first build and updated in place on later builds.
 * notifyDataSetChanged rebuilds the list, and the page-change listener refreshes the card the user
 * lands on.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.preferences.AppPreferences
import com.garvelin.logbook.datasource.HomeDataSource
import com.garvelin.logbook.fragment.swiper.ExerciseCardFragment
import com.garvelin.logbook.fragment.swiper.FoodCardFragment
import com.garvelin.logbook.fragment.swiper.InsulinCardFragment
import com.garvelin.logbook.fragment.swiper.MealBgCardFragment
import com.garvelin.logbook.fragment.swiper.StatCardFragment

//Add/Remove a new <val X: Fragment> to add/remove a type of card/fragment to the slider
class StatsSwiperAdapter(
        private val context: Context,
        private val viewPager: ViewPager,
        fm: FragmentManager?,
        dataSource: HomeDataSource
) : FragmentStatePagerAdapter(fm!!) {

    /**
     * Assigned on the first getCards call and reused on every later rebuild.
     */
    private lateinit var mealBgCardFragment: MealBgCardFragment
    private lateinit var foodCardFragment: FoodCardFragment
    private lateinit var insulinCardFragment: InsulinCardFragment
    private lateinit var otherInsulinCardFragment: InsulinCardFragment
    private lateinit var exerciseCardFragment: ExerciseCardFragment

    private var dataSource: HomeDataSource = dataSource

    /**
     * This initializer calls getCards, so it must stay below the dataSource property; otherwise
     * getCards would read an uninitialized dataSource.
     */
    private var cardFragments = getCards()

    init {
        viewPager.addOnPageChangeListener(StatsSwiperOnChangeListener())
    }

    fun setDataSource(dataSource: HomeDataSource) {
        this.dataSource = dataSource
    }

    /**
     * Example: if the pump insulin card is already in arrayEmpty, an empty pen insulin card is
     * dropped, so at most one empty insulin card is kept. Non-insulin empty cards are always
     * added.
     */
    private fun addCardToFullOrEmptyDataVector(card: StatCardFragment, arrayFull: ArrayList<StatCardFragment>, arrayEmpty: ArrayList<StatCardFragment>) {
        if (card.isCardEmpty) {
            if (card is InsulinCardFragment && arrayEmpty.isNotEmpty()) {
               // Dont add insulin cards to empty vector if exists another empty already.
                for (item in arrayEmpty) {
                    if (item is InsulinCardFragment) {
                        return
                    }
                }
            }

            arrayEmpty.add(card)
        } else {
            arrayFull.add(card)
        }
    }

    private fun getCards(): ArrayList<StatCardFragment> {
        val orderedCards = ArrayList<StatCardFragment>()
        val orderedEmptyCards = ArrayList<StatCardFragment>()

        val exercise = dataSource.exercise
        val insulin = dataSource.insulin
        val pen = dataSource.croPenInsulin
        val food = dataSource.food
        val glucose = dataSource.glucose

        // All four fragments are assigned together, so checking only the exercise fragment tells
        // whether this is the first build. On that build the non-null assertions require exercise,
        // insulin, pen and food data to be present.
        if (!::exerciseCardFragment.isInitialized)
        {
            exerciseCardFragment = ExerciseCardFragment.newInstance(exercise?.steps!!, exercise.duration, exercise.miles)
            insulinCardFragment = InsulinCardFragment.newInstance(insulin?.averageTotalInsulin!!, insulin.averageBolus, insulin.averageBasal)
            foodCardFragment = FoodCardFragment.newInstance(food!!.averageCarbs, food.averageCalories)
            otherInsulinCardFragment = InsulinCardFragment.newInstance(pen?.averageTotalInsulin!!, pen.averageBolus, pen.averageBasal, pen.averagePremixed ?: 0f)
        }
        else
        {
            exerciseCardFragment.updateCard(dataSource)
            insulinCardFragment.updateCard(dataSource)
            foodCardFragment.updateCard(dataSource)
            otherInsulinCardFragment.updateCard(dataSource)
        }

        //Add new stat cards here
        if (AppPreferences.getGlucoseDataSource(context) == "bg") {
            if (!::mealBgCardFragment.isInitialized)
                mealBgCardFragment = MealBgCardFragment.newInstance(glucose?.beforeMeal!!, glucose.afterMeal)
            else
                mealBgCardFragment.updateCard(dataSource)
            addCardToFullOrEmptyDataVector(mealBgCardFragment, orderedCards, orderedEmptyCards)
        }

        // The insulin cards are flagged with hasPenData and hasPumpData before they are sorted,
        // which may refresh them.
        setupInsulinCardFragments(insulinCardFragment, dataSource)
        setupInsulinCardFragments(otherInsulinCardFragment, dataSource)
        addCardToFullOrEmptyDataVector(insulinCardFragment, orderedCards, orderedEmptyCards)
        addCardToFullOrEmptyDataVector(otherInsulinCardFragment, orderedCards, orderedEmptyCards)
        addCardToFullOrEmptyDataVector(foodCardFragment, orderedCards, orderedEmptyCards)
        addCardToFullOrEmptyDataVector(exerciseCardFragment, orderedCards, orderedEmptyCards)

        // Example: if all cards are empty, the result is the empty cards in insertion order, with
        // at most one insulin card. Otherwise only the cards with data are returned.
        if (orderedCards.isEmpty()) {
            // Add all the empty cards
            orderedCards.addAll(orderedEmptyCards)
        }

        return orderedCards
    }

    /**
     * A fragment that is already added is refreshed at once; otherwise the changed arguments
     * bundle is assigned back to it. The assertions require dataSource, its pen insulin and its
     * insulin to be non-null.
     */
    private fun setupInsulinCardFragments(fragment: StatCardFragment?, dataSource: HomeDataSource?) {
        val args = fragment?.arguments
        if (args != null)
        {
            args.putBoolean("hasPenData", !dataSource?.croPenInsulin?.isEmpty()!!)
            args.putBoolean("hasPumpData", !dataSource.insulin?.isEmpty()!!)

            if (fragment.isAdded) {
                fragment.updateCard(dataSource)
            } else {
                fragment.arguments = args
            }
        }
    }

    override fun getCount(): Int {
        return cardFragments.size
    }

    /**
     * Returning null means no pager state is saved, and restoreState has nothing to restore.
     */
    override fun saveState(): Parcelable? {
        return null
    }

    override fun restoreState(parcelable: Parcelable?, loader: ClassLoader?){
    }

    override fun getItem(position: Int): Fragment {
        // A negative position maps to 0.
        val index = position.coerceAtLeast(0)
        val wrappedPosition: Int = index.coerceAtMost(count)

        return cardFragments[wrappedPosition]
    }

    /**
     * POSITION_NONE makes the pager discard and re-create every page on each notifyDataSetChanged.
     */
    override fun getItemPosition(`object`: Any): Int {
        //This method is necessary to notifyDatasetChanged work
        return PagerAdapter.POSITION_NONE
    }


    /**
     * The list is replaced only when the cards change. With the same cards in the same order, the
     * old list is kept.
     */
    override fun notifyDataSetChanged() {
        val newCardFragments = getCards()

        // ArrayList equality compares the fragments element by element, so the same instances in
        // the same order keep the old list.
        if (cardFragments != newCardFragments) {
            //We need to re instantiate everything
            cardFragments.clear()
            cardFragments = newCardFragments
        }

        super.notifyDataSetChanged()

        //Update the current fragment cards value only
        if (viewPager.currentItem < newCardFragments.size) {
            cardFragments[viewPager.currentItem].updateCard(dataSource)
        } else {
            cardFragments[newCardFragments.size - 1].updateCard(dataSource)
        }
    }

    inner class StatsSwiperOnChangeListener : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {
            //Not used
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            //Not used
        }

        /**
         * Only the newly selected card is refreshed from the current dataSource.
         */
        override fun onPageSelected(position: Int) {
            //Update the connected fragment's values
            cardFragments[position].updateCard(dataSource)
        }
    }
}
