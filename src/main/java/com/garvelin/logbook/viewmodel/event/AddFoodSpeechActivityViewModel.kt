/*
 * Runs a food search from a query and holds the resulting GKFood list for a speech-input food
 * screen, along with View visibility values derived from it. searchFood starts SearchFoodItemTask.
 * Its onPreExecute adds a loader. On success, the DetailedFood results go through
 * convertToGarvelinFoodList into _foodsResult, while an error stores an empty list, and both paths
 * remove the loader. getFoodBundle passes the current list on. checkMicRequirements combines the
 * RECORD_AUDIO permission with hasInternet, which onConnectionChange keeps current.
 */
package com.garvelin.logbook.viewmodel.event

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.models.food.DetailedFood
import com.garvelin.data.models.food.DetailedFoodResult
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.servertasks.SearchFoodItemTask
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.logbook.R
import com.garvelin.networking.ApiListener
import com.garvelin.ui.live.ObservableLoadingCounter
import com.garvelin.util.DateUtil
import com.garvelin.util.NetworkUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.transform
import java.util.Date

open class AddFoodSpeechActivityViewModel (
    val context: Context
) : ViewModel() {

    /**
     * Null means no search has finished yet, and an empty list means a search returned nothing or
     * failed.
     */
    private val _foodsResult = MutableStateFlow<ArrayList<GKFood>?>(null)
    val foodsResult: Flow<ArrayList<GKFood>?> = _foodsResult.asStateFlow()

    /**
     * A two-item list emits VISIBLE, and both null and empty emit GONE, so the continue button
     * appears only when there are foods to pass on.
     */
    val continueButtonVisibility: Flow<Int> = _foodsResult.transform {
        emit(
            if (!it.isNullOrEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        )
    }

    /**
     * Each addLoader in onPreExecute is matched by exactly one removeLoader in onSuccess or
     * onError.
     */
    private val _loadingCounter = ObservableLoadingCounter()
    val loadingVisibility = _loadingCounter.getObservable().transform {
        emit(
            if (it) {
                View.VISIBLE
            } else {
                View.GONE
            }
        )
    }

    /**
     * Read once at construction, and after that changed only through onConnectionChange.
     */
    var hasInternet = NetworkUtil.isNetworkAvailable(context)
        private set

    val offlineText = context.getString(R.string.app_is_offline, getAppName())
    val errorText = context.getString(R.string.app_couldnt_find, getAppName())

    /**
     * Both must hold: a granted permission while offline still gives false.
     */
    fun checkMicRequirements() = hasPermission() && hasInternet

    fun convertToGarvelinFoodList(detailedFoods: List<DetailedFood>): ArrayList<GKFood> {
        val garvelinList = ArrayList<GKFood>()
        // Computed once before the loop, so every item in a batch gets the same timestamp.
        val defaultTimestamp = DateUtil.getDateWithZeroSeconds(Date())

        for (data in detailedFoods) {
            val item = GKFood(data)
            item.timestampGMT = defaultTimestamp
            item.source = "Nutritionix"
            item.setSyncTimestampToNow(context, AppPreferences.getServerOffset(context))
            item.locale = LocaleUtility.localeString

            // Falls back to the food name when the result carries no external id.
            item.externalId = data.externalId ?: data.foodName
            data.brandName?.let {
                item.brand = it
            }

            // A null nutrient leaves whatever GKFood(data) already put in that field.
            data.calories?.let {
                item.calories = it.toFloat()
            }
            data.carbohydrates?.let {
                item.carbs = it.toFloat()
            }
            data.protein?.let {
                item.protein = it.toFloat()
            }
            data.totalFat?.let {
                item.fat = it.toFloat()
            }

            garvelinList.add(item)
        }

        return garvelinList
    }

    /**
     * Subclasses supply the name shown in offlineText and errorText, usually through getAppNameCro
     * or getAppNameGarvelin.
     */
    protected open fun getAppName(): String = ""

    protected fun getAppNameCro(): String = context.getString(R.string.app_name_cro)

    protected fun getAppNameGarvelin(): String = context.getString(R.string.garvelin)

    fun getFoodBundle(): Bundle {
        return Bundle().apply {
            // Stored under the key "food", and it is null if no search has finished.
            putParcelableArrayList("food", _foodsResult.value)
        }
    }

    fun hasPermission() = PermissionsUtil.hasPermissions(
        context,
        arrayOf(Manifest.permission.RECORD_AUDIO)
    )

    fun onConnectionChange(hasInternet: Boolean) {
        this.hasInternet = hasInternet
    }

    fun searchFood(query: String) {
        SearchFoodItemTask.ByQuery(context, query).execute(object :
            ApiListener<DetailedFoodResult?>() {

            override fun onSuccess(result: DetailedFoodResult?) {
                // A null result is treated as no foods, so success always stores a list rather
                // than null.
                val foods = result?.foods ?: emptyList()

                val garvelinList = convertToGarvelinFoodList(foods)
                _foodsResult.value = garvelinList

                _loadingCounter.removeLoader()
            }

            override fun onError(e: Throwable?) {
                _foodsResult.value = arrayListOf()

                _loadingCounter.removeLoader()
            }

            override fun onPreExecute() {
                _loadingCounter.addLoader()
            }

        })
    }
}
