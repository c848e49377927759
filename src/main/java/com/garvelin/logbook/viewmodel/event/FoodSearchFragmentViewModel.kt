/*
 * Runs a food search on the text in currentSearch and publishes the results through LiveData:
 * locally stored foods that match go to foodRecents, and server results go to foodResults. The
 * caller sets currentSearch and then calls searchForFood, which checks the network and the text
 * length before it queries the database and starts the server task. Two mappers convert between
 * GKFood and the BrandedFood or CommonFood search items, so a picked item can travel in an intent.
 * setup fills the date, count, source, timestamp and skin fields, and the two intent builders
 * later read them.
 */
package com.garvelin.logbook.viewmodel.event

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.models.food.BrandedFood
import com.garvelin.data.models.food.CommonFood
import com.garvelin.data.models.food.FoodSearchResult
import com.garvelin.data.models.food.FoodSearchResultItem
import com.garvelin.library.mock.MockObjects
import com.garvelin.library.servertasks.FoodSearchTask
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.createFoodServerRetrofit
import com.garvelin.library.utilities.distinctByLimit
import com.garvelin.logbook.activity.event.ConfirmFoodActivity
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.ui.live.LiveResult
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.NetworkUtil
import com.garvelin.util.StringUtility
import java.util.ArrayList
import java.util.Date

class FoodSearchFragmentViewModel(val context: Context) : ViewModel() {

    /**
     * Holds the server results, or one mock item under test; an empty search sets it to an empty
     * list.
     */
    val foodResults = MutableLiveData<ArrayList<FoodSearchResultItem>>()
    /**
     * Holds up to RECENT_LIMIT local matches, refreshed only when a search actually runs.
     */
    val foodRecents = MutableLiveData<ArrayList<FoodSearchResultItem>>()
    val networkAvailable = MutableLiveData(true)
    var currentSearch = ""
    /**
     * Reset to false each time a search starts; while it is true, an arriving server success is
     * ignored.
     */
    var cancelSearch = false
    var timestampGMT: Date? = null
    var numberOfSelectedItems = 0
    var sourceFromQuickAdd: String? = null
    var menuClosedTimestamp: String? = null
    private var skin: Skin? = null
    /**
     * Only the error path writes here. A null throwable stores null instead of a Failure.
     */
    var searchFoodResult = MutableLiveData<LiveResult<FoodSearchResult>?>()

    /**
     * Date, count and skin come from setup, so they are null or 0 if setup got no bundle. The
     * radial-menu timestamp is added only when it is non-null.
     */
    fun getConfirmFoodIntent(selectedFood: GKFood, item: FoodSearchResultItem, isFromRecents: Boolean): Intent {
        val intent = Intent(context, ConfirmFoodActivity::class.java)
        intent.putExtra("food", selectedFood)
        intent.putExtra("foodSearchItem", item)
        intent.putExtra("editMode", isFromRecents)
        intent.putExtra("date", timestampGMT)
        intent.putExtra("selected_items_count", numberOfSelectedItems)
        intent.putExtra("skin", skin)
        menuClosedTimestamp?.let {
            intent.putExtra("ae_radial_menu_timestamp", it)
        }
        return intent
    }

    fun getFinishIntent(food: GKFood, item: FoodSearchResultItem?): Intent {
        val intent = Intent()
        intent.putExtra("food", food)
        intent.putExtra("foodSearchItem", item)
        intent.putExtra("source", sourceFromQuickAdd)
        return intent
    }

    /**
     * isBranded chooses the cast. Only branded items carry brand, external id and calories. A
     * common item with no serving quantity gets 1f, while a branded one keeps null.
     */
    fun getGKFoodFromSearchItem(item: FoodSearchResultItem): GKFood {
        val foodSearchItem = GKFood()
        if (item.isBranded) {
            val brandedFood = item as BrandedFood
            foodSearchItem.brand = brandedFood.brandName
            foodSearchItem.externalId = brandedFood.externalId
            foodSearchItem.name = brandedFood.name
            foodSearchItem.imageUrl = brandedFood.thumb
            foodSearchItem.servingQuantity = brandedFood.servingQuantity?.toFloat()
            foodSearchItem.servingUnit = brandedFood.servingUnit
            foodSearchItem.calories = brandedFood.calories?.toFloat()
        } else {
            val commonFood = item as CommonFood
            foodSearchItem.name = commonFood.foodName
            foodSearchItem.imageUrl = commonFood.thumb
            foodSearchItem.servingQuantity = commonFood.servingQuantity?.toFloat() ?: 1f
            foodSearchItem.servingUnit = commonFood.servingUnit
        }
        return foodSearchItem
    }

    /**
     * With SEARCH_LENGTH 2, "eg" passes and "e" does not.
     */
    fun getValidSearch(): Boolean {
        return currentSearch.length >= SEARCH_LENGTH
    }

    fun searchForFood() {
        // Empty text clears both lists without checking the network.
        if (currentSearch.isEmpty()) {
            foodResults.value = arrayListOf()
            foodRecents.value = arrayListOf()
            return
        }
        networkAvailable.value = NetworkUtil.isNetworkAvailable(context)

        // With no network, or text of one character, nothing is queried and both lists keep their
        // previous contents.
        if (networkAvailable.value!! && getValidSearch()) {
            foodRecents.value = recents
            cancelSearch = false
            // Under test, one mock item built from the text replaces the server call.
            if (MockUtil.isRunningTest()) {
                val results = ArrayList<FoodSearchResultItem>()
                val foodSearchItem = MockObjects.FoodSearchResult(this.currentSearch)
                results.add(foodSearchItem)
                foodResults.value = results
                return
            }
            searchForFoodTask()
        }
    }

    // Most recent locally stored foods matching the search, unique by name
    private val recents: ArrayList<FoodSearchResultItem>
        get() {
            // Apostrophes are escaped before the text goes into the LIKE pattern. In the format
            // string, "%%" yields a literal %, so "egg" becomes "%egg%" and matches the text
            // anywhere in the name.
            val formattedSearch: String = StringUtility.escapeApostrophesForSql(this.currentSearch)
            // Rows come newest first and exclude soft-deleted ones, before distinctByLimit keys
            // them on name with a limit of RECENT_LIMIT (3).
            val query = DatabaseHelper.getHelper(context).getFoodDao().queryBuilder()
                    .orderBy("timestamp", false)
                    .where()
                    .like("name", String.format("%%%s%%", formattedSearch))
                    .and()
                    .eq("softDeleted", false)
                    .query()

            val uniqueRecents = query.distinctByLimit({ it.name }, RECENT_LIMIT)
            val searchItems = ArrayList<FoodSearchResultItem>()

            for (item in uniqueRecents) {
                searchItems.add(getSearchItemFromGKFood(item))
            }

            return searchItems

        }

    /**
     * Maps the other way from getGKFoodFromSearchItem: isBrandSet picks BrandedFood, and only that
     * branch copies brand, external id and calories.
     */
    private fun getSearchItemFromGKFood(item: GKFood): FoodSearchResultItem {
        return if (item.isBrandSet) {
            val foodSearchItem = BrandedFood()
            foodSearchItem.brandName = item.brandName
            foodSearchItem.externalId = item.externalId
            foodSearchItem.foodName = item.name
            foodSearchItem.photo = item.imageUrl
            foodSearchItem.servingQuantity = item.servingQuantity?.toDouble()
            foodSearchItem.servingUnit = item.servingUnit
            foodSearchItem.calories = item.calories?.toDouble()
            foodSearchItem
        } else {
            val commonFood = CommonFood()
            commonFood.foodName = item.name
            commonFood.photo = item.imageUrl
            commonFood.servingQuantity = item.servingQuantity?.toDouble()
            commonFood.servingUnit = item.servingUnit
            commonFood
        }
    }

    private fun searchForFoodTask() {

        // Starts no request on empty text and checks the network a second time before building the
        // task.
        if (this.currentSearch.isEmpty()) {
            return
        }

        if (NetworkUtil.isNetworkAvailable(context)) {
            // Captures the text at request time so onSuccess can compare it with whatever
            // currentSearch holds when the response lands.
            val requestedSearch = currentSearch
            val task = FoodSearchTask(
                    RetrofitUtil.createFoodServerRetrofit(context),
                    context,
                    currentSearch
            )

            task.execute(object : ApiListener<FoodSearchResult>() {
                override fun onPreExecute() {
                }

                override fun onError(e: Throwable?) {
                    // A failed request leaves foodResults unchanged.
                    searchFoodResult.value = e?.let { LiveResult.Failure(it) }
                    logger.e("Food Search Error: $e")
                }

                override fun onSuccess(result: FoodSearchResult) {
                    // A response that arrives after cancelSearch was set, or for text that is no
                    // longer the current search, is dropped.
                    if (cancelSearch || requestedSearch != currentSearch) return
                    val responseBrandedList = result.branded
                    val responseCommonList = result.common

                    val filteredList = ArrayList<FoodSearchResultItem>()
                    // At most SEARCH_COMMON_FOOD_DISPLAY_COUNT common foods come first, then all
                    // branded foods. For example, 10 common and 4 branded give 6 + 4 = 10 items,
                    // and 3 common with 4 branded give 7.
                    filteredList.addAll(responseCommonList.subList(0, responseCommonList.size.coerceAtMost(SEARCH_COMMON_FOOD_DISPLAY_COUNT)))
                    filteredList.addAll(responseBrandedList)

                    foodResults.value = filteredList
                }

            })
        }
    }

    /**
     * A null bundle leaves every field as it was. A non-null bundle must hold a Date under "date",
     * because the cast there is not a safe cast. A missing "source" becomes "CustomFood", and a
     * missing or wrong-typed skin becomes null.
     */
    fun setup(bundle: Bundle?) {
        if (bundle != null) {
            timestampGMT = bundle.getSerializable("date") as Date
            numberOfSelectedItems = bundle.getInt("selected_items_count")
            sourceFromQuickAdd = bundle.getString("source", "CustomFood")
            menuClosedTimestamp = bundle.getString("ae_radial_menu_timestamp")
            skin = bundle.getSerializable("skin") as? Skin
        }
    }

    companion object {
        private const val SEARCH_LENGTH = 2
        private const val RECENT_LIMIT = 3
        private const val SEARCH_COMMON_FOOD_DISPLAY_COUNT = 6
    }

    private val logger = Logging.getLogger(FoodSearchFragmentViewModel::class.java.simpleName)

}
