/*
 * Backs a screen that creates or edits a food entry. onCreate reads the intent extras into the
 * mutable flags and `food`, may swap in the stored copy by guid, rounds values for search items,
 * then saves `foodBeforeEdits` and pushes a new GKFood into `_food`. An init coroutine collects
 * `_food` into the mutex-guarded `state`, which reaches the UI as `liveData`. Callers change
 * `food` directly and call refreshFoodViewState to publish it. onCreate must run before any method
 * that reads the lateinit `food` or `foodBeforeEdits`.
 */
package com.garvelin.logbook.viewmodel.event

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.logbook.utility.getSafeValue
import com.garvelin.util.Logging
import com.segment.analytics.Properties
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import math.MathUtil
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.sql.SQLException
import java.util.Date
import java.util.HashMap

@Suppress("TooManyFunctions")
class CustomFoodActivityViewModel(
        override val context: Context,
        initialState: ViewState = ViewState()
) : AddEventBaseActivityViewModel(context), KoinComponent {

    /**
     * Current screen state; it is written only through setState.
     */
    private val state = MutableStateFlow(initialState)
    /**
     * Serializes reducers so the read-then-write in setState cannot interleave between the init
     * collector and the coroutine launched in onCreate.
     */
    private val stateMutex = Mutex()
    private val logger = Logging.getLoggerForThisClass()

    val databaseHelper: GarvelinDatabaseHelper by inject()

    lateinit var food: GKFood
    lateinit var foodBeforeEdits: GKFood

    private var originalDateGmt: Date? = null
    var isEditExistingEntry: Boolean = false
    var isEditSearchItem: Boolean = false
    var isFromHistory: Boolean = false
    var fromQuickAdd: Boolean = false
    var menuClosedTimestamp: String? = null

    /**
     * Receives new GKFood instances built from `food`, so the collector sees a distinct object per
     * publish; it starts as an empty GKFood.
     */
    private val _food = MutableStateFlow(GKFood())

    init {
        // A StateFlow replays its current value, so the empty placeholder may be collected first
        // and set isInitialized to true before onCreate runs.
        viewModelScope.launch {
            collectAndSetState(_food) { food ->
                copy(
                    food = food,
                    isInitialized = true
                )
            }
        }
    }

    /**
     * Only non-null fields are added, as strings, so a null food gives an empty map; brand is
     * added only when isBrandSet.
     */
    private fun getFoodProperties(food: GKFood?): Map<String, String> {
        val foodProperties = HashMap<String, String>()
        if (food != null) {
            food.name?.let {
                foodProperties["name"] = it
            }

            food.carbs?.let {
                foodProperties["carbs"] = it.toString()
            }

            food.servingQuantity?.let {
                foodProperties["servingQuantity"] = it.toString()
            }

            food.calories?.let {
                foodProperties["calories"] = it.toString()
            }

            food.fat?.let {
                foodProperties["fat"] = it.toString()
            }

            food.protein?.let {
                foodProperties["protein"] = it.toString()
            }

            if (food.isBrandSet) {
                foodProperties["brand"] = food.brand
            }
        }
        return foodProperties
    }

    /**
     * Null counts as 0 before rounding, so a missing value becomes 0f rather than staying null.
     */
    private fun getSafeValueRounded(value: Float?): Float {
        return MathUtil.roundFloat(value ?: 0f).toFloat()
    }

    // Compares only the fields shown and edited on the custom food screen
    private fun isSame(x: GKFood, y: GKFood): Boolean {
        return x.name == y.name &&
                x.brand == y.brand &&
                x.servingQuantity == y.servingQuantity &&
                x.carbs == y.carbs &&
                x.calories == y.calories &&
                x.fat == y.fat &&
                x.protein == y.protein
    }

    /**
     * Collecting a StateFlow never completes, so this suspends until viewModelScope is cancelled.
     */
    private suspend fun <T> collectAndSetState(
        flow: Flow<T>,
        reducer: ViewState.(T) -> ViewState
    ) {
        flow.collect { setState { reducer(it) } }
    }

    private suspend fun setState(reducer: ViewState.() -> ViewState) {
        stateMutex.withLock {
            state.value = state.value.reducer()
        }
    }

    /**
     * Only SQLException is caught and turned into false; other exceptions reach the caller.
     */
    fun createOrUpdateFood(context: Context): Boolean {
        return try {
            databaseHelper.createOrUpdate(context, food)
            true
        } catch (e: SQLException) {
            Log.e("CustomFoodActivity", "Error updating food", e)
            false
        }
    }

    fun deleteFood(context: Context) {
        try {
            databaseHelper.markForDeletion(context, food)
            // Caches are invalidated only when markForDeletion did not throw.
            StatsDataSource.invalidateCaches()
        } catch (e: SQLException) {
            logger.e("Error deleting food", e)
        }
    }

    fun foodHasServingUnit(): Boolean {
        return !food.name.isNullOrEmpty() && food.servingUnit != null
    }

    /**
     * Checks the same seven fields as isSame, but against the snapshot taken at the end of
     * onCreate.
     */
    fun isFoodChangedFromOriginal(): Boolean {
        return food.name != foodBeforeEdits.name ||
                food.brand != foodBeforeEdits.brand ||
                food.servingQuantity != foodBeforeEdits.servingQuantity ||
                food.carbs != foodBeforeEdits.carbs ||
                food.calories != foodBeforeEdits.calories ||
                food.fat != foodBeforeEdits.fat ||
                food.protein != foodBeforeEdits.protein
    }

    val liveData: LiveData<ViewState>
        get() = state.asLiveData()

    fun logEditFoodEvent() {
        val properties = Properties()
        properties[EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP.toString()] = menuClosedTimestamp
        // The snapshot from onCreate is logged as the external values and the current edits as the
        // manual values.
        properties[EventLoggingConstants.EventProperty.EXTERNAL_VALUES.toString()] = getFoodProperties(foodBeforeEdits)
        properties[EventLoggingConstants.EventProperty.MANUAL_VALUES.toString()] = getFoodProperties(food)
        properties[EventLoggingConstants.EventProperty.EXTERNAL_ID.toString()] = food.externalId
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ADD_EVENT_EDITED_FOOD, properties)
    }

    data class ViewState(
        val food: GKFood = GKFood(),
        val isInitialized: Boolean = false,
        val originalDateGmt: Date? = null,
        val fromQuickAdd: Boolean = false,
        val menuClosedTimestamp: String? = null
    )


    fun onCreate(intent: Intent) {
        val bundle = intent.extras
        food = GKFood()
        if (bundle != null) {
            // Without extras these flags keep their current values and `food` stays empty.
            isEditExistingEntry = bundle.getBoolean("editMode")
            isEditSearchItem = bundle.getBoolean("editFromSearchMode")
            isFromHistory = bundle.getBoolean("from_history", false)
            food = bundle.getParcelable<GKFood>("food") ?: GKFood()
            fromQuickAdd = bundle.getBoolean("from_quick_add", false)
            menuClosedTimestamp = bundle.getString("ae_radial_menu_timestamp")
            // When editing a history entry that has a GMT timestamp, that timestamp replaces the
            // date taken from the intent.
            var date = getAddEventDate(intent)
            if (isEditExistingEntry && isFromHistory && food.timestampGMT != null) {
                date = food.timestampGMT
            }
            originalDateGmt = date
        }

        if (isEditExistingEntry) {
            // If no stored food matches the guid, the parcelled food is kept.
            val existingFood = food.guid?.let { databaseHelper.getFoodByGuid(it) }
            if (existingFood != null) {
                food = existingFood
            }
        }
        if (isEditSearchItem) {
            // Calories are read through getCalories() rather than the field.
            food.carbs = getSafeValueRounded(food.carbs)
            food.calories = getSafeValueRounded(food.getCalories())
            food.fat = getSafeValueRounded(food.fat)
            food.protein = getSafeValueRounded(food.protein)
            food.servingQuantity = getSafeValueRounded(food.servingQuantity)
        }
        if (!isEditExistingEntry && !isEditSearchItem) {
            // The image URL is kept only for a new custom food, not in either edit mode.
            mEdgeCaseImgUrl = food.imageUrl
        }

        viewModelScope.launch {
            setState { copy(originalDateGmt = this@CustomFoodActivityViewModel.originalDateGmt) }
        }

        /**
         * Taken after rounding and the database swap, so isFoodChangedFromOriginal ignores those
         * adjustments.
         */
        foodBeforeEdits = GKFood(food)
        _food.value = GKFood(food)

        /**
         * `_food` was just set from `food`, so this call normally publishes nothing new.
         */
        refreshFoodViewState()
    }

    fun refreshFoodViewState() {
        // Only the fields compared by isSame trigger a publish; a change to any other field alone
        // is not sent to the state.
        if(!isSame(_food.value, food))
            _food.value = GKFood(food)
    }

    fun refreshNutritientsValues(newServingQuantity: Float) {
        val currentServingQuantity = food.servingQuantity
        if (currentServingQuantity != null && currentServingQuantity != 0f) {
            // Nutrients scale with the serving: current 2, new 3 gives scale 1.5, so carbs 20
            // become 30; a null or zero serving skips the update to avoid dividing by zero.
            val scale = newServingQuantity / currentServingQuantity
            food.carbs = food.carbs.getSafeValue() * scale
            food.calories = food.calories.getSafeValue() * scale
            food.fat = food.fat.getSafeValue() * scale
            food.protein = food.protein.getSafeValue() * scale
            food.servingQuantity = newServingQuantity
            refreshFoodViewState()
        }
    }

    /**
     * Set only by onCreate, for new custom foods.
     */
    var mEdgeCaseImgUrl: String? = null


    fun getTitle(): Int {
        // Quick-add entries also get the edit title, even though isCustomFood treats them as
        // custom.
        return if (isEditExistingEntry || isEditSearchItem || fromQuickAdd) R.string.edit_food else R.string.create_food
    }

    fun isCustomFood(): Boolean {
        // fromQuickAdd is not checked, so a quick-add entry counts as custom when neither edit
        // flag is set.
        return !(isEditExistingEntry || isEditSearchItem)
    }

    fun isValidEditMode(): Boolean {
        // Matches the condition that picks the edit title in getTitle.
        return isEditExistingEntry || isEditSearchItem || fromQuickAdd
    }


}
