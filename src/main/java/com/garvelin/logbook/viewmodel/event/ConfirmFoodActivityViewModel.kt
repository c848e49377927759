/*
 * Runs the confirm-food screen. It holds a GKFood passed in through an Intent, can fetch a
 * detailed nutrient record over the network, rescales nutrient values when the user changes the
 * number of servings or the measure, and saves the food to the local database. setup must run
 * first: it reads the extras, seeds currentNumberOfServingInUi, posts InitFood and starts the
 * download, whose callback runs processDetailedFood. Scaling always reads the unscaled
 * detailedFood and writes into displayDetailedFood, then copies four basic values into food. The
 * UI hears about each change only through the action and updateServingsSizeText LiveData.
 */
package com.garvelin.logbook.viewmodel.event

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.MutableLiveData
import app.preferences.AppPreferences
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.models.DeviceInformation
import com.garvelin.data.models.food.AltMeasure
import com.garvelin.data.models.food.DetailedFood
import com.garvelin.data.models.food.FoodSearchResultItem
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.utilities.ApiKeyUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.getSafeFloatValue
import com.garvelin.logbook.utility.getSafeValue
import com.garvelin.logbook.utility.getSafeValueRounded
import com.garvelin.logbook.viewmodel.event.ConfirmFoodActivityViewModel.ConfirmFoodAction.*
import com.garvelin.networking.DetailedFoodApi
import com.garvelin.networking.DetailedFoodRequest
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.NetworkUtil
import java.sql.SQLException
import java.util.ArrayList
import java.util.Date
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ConfirmFoodActivityViewModel(override val context: Context) : AddEventBaseActivityViewModel(context), KoinComponent {

    private val logger = Logging.getLoggerForThisClass()
    /**
     * Koin resolves both dependencies lazily, on first use.
     */
    private val databaseHelper: GarvelinDatabaseHelper by inject()
    private val detailedFoodApi: DetailedFoodApi by inject()

    /**
     * Single event channel to the UI; setting value delivers each action to active observers, so
     * actions set one after another inside a method are all seen in order.
     */
    val action = MutableLiveData<ConfirmFoodAction>()
    /**
     * Also read back by updateFieldsWithServingQty as the current unit, which falls back to the
     * food's own unit when this is null.
     */
    val updateServingsSizeText = MutableLiveData<String?>()
    var food: GKFood? = null
    /**
     * The first food from the download, kept unscaled so every rescale starts from the same base
     * values.
     */
    var detailedFood: DetailedFood? = null
    /**
     * A copy of detailedFood that receives the scaled values shown to the user.
     */
    var displayDetailedFood: DetailedFood? = null
    var selected: Boolean = false
    /**
     * The servings count that scaling multiplies by; it is 0 until setup seeds it from
     * getDefaultNumberOfServingString.
     */
    var currentNumberOfServingInUi: Float = 0f
    var searchResultItem: FoodSearchResultItem? = null
    /**
     * Set by setup while the download runs (except under tests) and cleared only at the end of
     * processDetailedFood.
     */
    var loading: Boolean = false
    var originalDateGmt: Date? = null
    var isEditMode: Boolean = false
    var sourceFromQuickAdd: String? = null
    var isUpcSearch: Boolean = false
    var isFromHistory: Boolean = false
    var lastSelectedServingSize: String? = null
    /**
     * Once set, changes to the number of servings rescale through this measure instead of the
     * plain servings path.
     */
    var lastSelectedMeasure: AltMeasure? = null
    /**
     * These two flags record requests made while loading; processDetailedFood replays them after
     * the download, and ShowMore wins when both are set.
     */
    var askedForShowMore = false
    var askedForServingSize = false
    var menuClosedTimestamp: String? = null

    /**
     * Builds a search item from food when the Intent carried none; the getters read food when
     * called, not when the object is created.
     */
    private fun createSearchResultItemAndDownloadDetailedFood() {
        // The id is externalId, else name; the download is skipped when both are null or empty.
        val isFoodIdNutritionixUPC = food?.externalId ?: food?.name
        if (TextUtils.isEmpty(isFoodIdNutritionixUPC).not()) {
            downloadDetailedFood(object : FoodSearchResultItem {
                override val uniqueId: String?
                    get() = isFoodIdNutritionixUPC
                override val name: String?
                    get() = food?.name
                override val thumb: String?
                    get() = food?.imageUrl
                override val isBranded: Boolean
                    get() = isFoodIdNutritionixUPC != null && !isFoodIdNutritionixUPC.contains(" ") && ".*\\d+.*".toRegex().matches(isFoodIdNutritionixUPC)
            })
        }
    }

    private fun downloadDetailedFood(searchResultItem: FoodSearchResultItem) {
        val deviceInfo = DeviceInformation.collect(context)

        detailedFoodApi.getDetailedFood(
            DetailedFoodRequest(
                searchResultItem.uniqueId,
                searchResultItem.isBranded,
                ApiKeyUtility.getNutritionixApiKey(),
                AppPreferences.getGKUser(context).garvelinCode,
                deviceInfo.applicationVersion,
                AppPreferences.getCookieKey(context),
                LocaleUtility.getLocaleForFoodSearchQuery()
            )
        ) { responseTokens, _ ->
            responseTokens?.foods?.run {
                detailedFood = firstOrNull()
                detailedFood?.run {
                    displayDetailedFood = DetailedFood().apply { copyFrom(detailedFood) }
                    if (isEditMode) {
                        // In edit mode the display copy shows the unit saved on the food, not the
                        // downloaded unit.
                        food?.let { displayDetailedFood?.servingUnit = it.servingUnit }
                    }
                }
            }
            if (detailedFood != null) {
                processDetailedFood()
            }
            // Posted whether or not a food arrived; loading stays true when processDetailedFood is
            // skipped.
            action.value = ConfirmFoodAction.DetailFoodDownloaded
        }
    }

    @Suppress("unused")
    private fun existingAltMeasure(
        altMeasure: AltMeasure,
        numberOfServingsString: String,
        previousServingsSize: String
    ): Boolean {
        return InputUtility.formatAndRoundNumber(
            (detailedFood?.carbohydrates.getSafeValue() *
                    getExistingMeasureMultiplier(
                        altMeasure,
                        numberOfServingsString,
                        previousServingsSize
                    ) *
                    (food?.servingQuantity ?: 1f)).let {
                // gram measures are per 100 g
                if (altMeasure.measure == context.getString(R.string.gram_unit)) it / 100.0 else it
            }, 2
        ) ==
                InputUtility.formatAndRoundNumber(food?.carbs, 2)
    }

    private fun getExistingMeasureMultiplier(
        altMeasure: AltMeasure,
        numberOfServingsString: String,
        previousServingsSize: String
    ): Double {
        var multiplier = 1.0
        detailedFood?.run {
            multiplier =
                (altMeasure.servingWeight?.div(altMeasure.qty.toDouble()))!!.div(
                    servingSizeGrams!!.div(
                        servingQuantity!!.toDouble()
                    )
                )
            when (servingQuantity) {
                1.0 -> {
                    if (previousServingsSize == context.getString(R.string.gram_unit)) {
                        multiplier *= 100f
                    }
                }
                else -> {
                    multiplier *= (InputUtility.replaceDecimalSeparatorWithPeriod(
                            numberOfServingsString
                        )).getSafeFloatValue().div(
                        servingQuantity.toDouble()
                    )
                }
            }
        }
        return multiplier
    }

    /**
     * Returns the factor for one unit of the chosen measure relative to the base serving; the
     * caller multiplies it by the servings count. Same unit: base "2 cup", so 1/2 per cup. No alt
     * measures: grams against a 40 g serving gives 1/40 per gram, and other units give 1.0.
     * Otherwise a matching alt measure of qty 1 weighing 30 g against a 60 g serving gives 0.5; an
     * unknown measure gives 1.0. The !! casts need servingQuantity and servingSizeGrams set on
     * those branches.
     */
    private fun getMultiplier(selectedAltMeasure: AltMeasure): Double {
        return when {
            selectedAltMeasure.measure == detailedFood?.servingUnit -> 1.0 / detailedFood?.servingQuantity!!
            detailedFood?.altMeasures?.isEmpty() == true -> {
                val multiplier =
                    (if (selectedAltMeasure.measure == context.getString(R.string.gram_unit)) {
                        1.0 / detailedFood?.servingSizeGrams!!
                    } else {
                        1.0
                    })
                multiplier
            }
            else -> {
                val altMeasure =
                    detailedFood?.altMeasures?.firstOrNull { it.measure == selectedAltMeasure.measure }
                val multiplier = altMeasure?.run {
                    (servingWeight!! / (detailedFood?.servingSizeGrams!! * qty.toDouble()))
                } ?: 1.0
                multiplier
            }
        }
    }

    private fun getServingQuantityMultiplier(
        numberOfServings: Float,
        servingsSize: String?
    ): Double {
        // Serving quantity 2 with 3 servings gives 1.5; with the gram unit the result is also
        // multiplied by 100, giving 150.
        val servingQuantity = detailedFood?.servingQuantity ?: 1.0
        return when (servingsSize) {
            context.getString(R.string.gram_unit) -> {
                (numberOfServings.toDouble() / servingQuantity) * 100f
            }
            else -> {
                numberOfServings.toDouble() / servingQuantity
            }
        }
    }

    /**
     * Uses the localized single-serving string when the food has no unit.
     */
    private fun getServingSizeString(): String {
        return food?.servingUnit ?: context.getString(R.string.single_serving)
    }

    private fun processDetailedFood() {
        if (detailedFood?.altMeasures != null) {
            // The literal "grams" is mapped to the localized gram unit so it can match alt-measure
            // names.
            val servingSize = if (detailedFood?.servingUnit == "grams") {
                context.getString(R.string.gram_unit)
            } else {
                detailedFood?.servingUnit
            }
            val selectedAltMeasure =
                if (isEditMode) {
                    detailedFood?.altMeasures?.firstOrNull { it.measure == food?.servingUnit }
                } else {
                    detailedFood?.altMeasures?.firstOrNull {
                        it.measure == servingSize && it.qty == detailedFood?.servingQuantity?.toFloat()
                    }
                }

            // For a non-gram base unit, the matched measure equals servingUnit with qty =
            // servingQuantity, so getMultiplier × qty = 1 and the display values equal the base
            // values.
            if (selectedAltMeasure != null) {
                if (!isEditMode) {
                    updateServingsSizeText.value = selectedAltMeasure.measure
                    setCurrentSelectedNumberOfServings(selectedAltMeasure.qty.toFloat())
                    action.value = UpdateNumberOfServings(selectedAltMeasure.qty.toFloat())
                }
                updateFoodWithNewServingSize(selectedAltMeasure)
            } else {
                // With no match, a measure is built from the base serving so later changes have
                // one to scale by; this branch posts the text and servings even in edit mode.
                val newAltMeasure = AltMeasure().apply {
                    measure = detailedFood?.servingUnit
                    qty = detailedFood?.servingQuantity?.toFloat()
                    servingWeight = detailedFood?.servingSizeGrams
                }
                updateServingsSizeText.value = newAltMeasure.measure
                setCurrentSelectedNumberOfServings(newAltMeasure.qty.toFloat())
                action.value = UpdateNumberOfServings(newAltMeasure.qty.toFloat())
                updateFoodWithNewServingSize(newAltMeasure)
            }
        } else if (detailedFood?.servingQuantity != 1.0 && !detailedFood?.servingUnit.equals(
                context.getString(R.string.gram_unit),
                ignoreCase = true
            )
        ) {
            updateFieldsWithServingQty()
        }
        // Always copies the display values into food, even when no rescale ran above.
        updateBasicFoodFromDetailed()
        loading = false
        action.value = RefreshProgressBarVisibility(View.GONE)
        if (askedForServingSize && !askedForShowMore) {
            action.value = DisplayServingSizePicker
        } else if (askedForShowMore) {
            action.value = ShowMore
        }
    }

    fun shouldShowMore(): Boolean {
        return detailedFood != null && !loading
    }

    /**
     * Copies four values from the display copy into food through getSafeValue, and also replaces
     * food's servingUnit with the display copy's unit.
     */
    private fun updateBasicFoodFromDetailed() {
        food?.apply {
            calories = (displayDetailedFood?.calories?.toFloat()).getSafeValue()
            carbs = (displayDetailedFood?.carbohydrates?.toFloat()).getSafeValue()
            protein = (displayDetailedFood?.protein?.toFloat()).getSafeValue()
            fat = (displayDetailedFood?.totalFat?.toFloat()).getSafeValue()
            servingUnit = displayDetailedFood?.servingUnit
            action.value = RefreshGKFood
        }
    }

    /**
     * Used only without detailed data. It scales food's own values in place, so the argument must
     * be the ratio of new to old servings, e.g. 2→3 servings turns 100 calories into 150.
     */
    private fun updateBasicFoodValues(currentServingQty: Float) {
        food?.apply {
            calories?.let { calories = it * currentServingQty }
            carbs?.let { carbs = it * currentServingQty }
            protein?.let { protein = it * currentServingQty }
            fat?.let { fat = it * currentServingQty }
            action.value = RefreshGKFood
        }
    }

    /**
     * The display copy is scaled first so that food receives the new numbers.
     */
    private fun updateDetailedFood(multiplier: Double) {
        updateDetailedFoodValues(multiplier)
        updateBasicFoodFromDetailed()
    }

    /**
     * Each field is computed from detailedFood, not from the previous display value, so repeated
     * changes do not compound: 10 g base carbs × 1.5 gives 15 every time.
     */
    private fun updateDetailedFoodValues(multiplier: Double) {
        displayDetailedFood?.apply {
            carbohydrates = detailedFood?.carbohydrates.getSafeValue() * multiplier
            dietaryFiber = detailedFood?.dietaryFiber.getSafeValue() * multiplier
            sugars = detailedFood?.sugars.getSafeValue() * multiplier
            calories = detailedFood?.calories.getSafeValue() * multiplier
            totalFat = detailedFood?.totalFat.getSafeValue() * multiplier
            saturatedFat = detailedFood?.saturatedFat.getSafeValue() * multiplier
            protein = detailedFood?.protein.getSafeValue() * multiplier
            cholesterol = detailedFood?.cholesterol.getSafeValue() * multiplier
            sodium = detailedFood?.sodium.getSafeValue() * multiplier
            phosphorus = detailedFood?.phosphorus.getSafeValue() * multiplier
            potassium = detailedFood?.potassium.getSafeValue() * multiplier
            calcium = detailedFood?.calcium.getSafeValue() * multiplier
            iron = detailedFood?.iron.getSafeValue() * multiplier
            vitaminA = detailedFood?.vitaminA.getSafeValue() * multiplier
            vitaminC = detailedFood?.vitaminC.getSafeValue() * multiplier
            action.value = RefreshDetailedFood
        }
    }

    private fun updateFieldsWithServingQty() {
        val newServingQuantity = currentNumberOfServingInUi.toDouble()
        val servingsSize = updateServingsSizeText.value ?: getServingSizeString()
        // Scales by the current servings count and the unit text shown.
        updateDetailedFood(getServingQuantityMultiplier(newServingQuantity.toFloat(), servingsSize))
    }

    /**
     * Does nothing when food is null; SQLException is logged and not rethrown.
     */
    fun deleteFood() {
        food?.run {
            try {
                databaseHelper.markForDeletion(context, this)
            } catch (exc: SQLException) {
                logger.e("Error deleting food", exc)
            }
        }
    }

    /**
     * Returns "1.0" when the quantity is missing or zero, else a three-decimal format.
     */
    fun getDefaultNumberOfServingString(): String =
        if (food?.servingQuantity == 0.0F || food?.servingQuantity == null) {
            "1.0"
        } else {
            getFormattedFloatStringWithThreeDecimals(food?.servingQuantity)
        }

    /**
     * Lists measure names in altMeasures order; the list is empty when no detailed food is loaded.
     */
    fun getDetailedFoodMeasurements(): ArrayList<String> {
        return ArrayList<String>().apply {
            detailedFood?.run {
                altMeasures.forEach {
                    add(it.measure)
                }
            }
        }
    }

    /**
     * Passes the current food and the menu timestamp to the edit screen.
     */
    fun getEditFoodExtras(): Intent = Intent().apply {
        this.putExtra("food", food)
        this.putExtra("editMode", false)
        this.putExtra("editFromSearchMode", true)
        this.putExtra("ae_radial_menu_timestamp", menuClosedTimestamp)
    }

    fun getFoodServingUnit(): String? = food?.servingUnit

    /**
     * The locale's decimal separator is normalized before parsing; empty or unparsable input
     * yields 0f after printing the stack trace.
     */
    fun numberOfServingStringToFloat(stringValue: String): Float {
        if (InputUtility.replaceDecimalSeparatorWithPeriod(stringValue).isNotEmpty()) {
            try {
                return InputUtility.replaceDecimalSeparatorWithPeriod(stringValue)
                    .toFloat()
            } catch (errExc: NumberFormatException) {
                errExc.printStackTrace()
            }
        }
        return 0F
    }

    fun processNumberOfServingsChanged(newNumberOfServings: Float) {
        // The ratio is taken before the count is updated, because it needs the old value: old 2,
        // new 3 gives 1.5. With detailed data the ratio is not used, since values are rescaled
        // from the base instead.
        val multiplier: Float = newNumberOfServings / currentNumberOfServingInUi
        setCurrentSelectedNumberOfServings(newNumberOfServings)
        if (detailedFood == null) {
            updateBasicFoodValues(multiplier)
        } else {
            lastSelectedMeasure?.let {
                updateFoodWithNewServingSize(it)
            } ?: run {
                updateFieldsWithServingQty()
            }
        }
    }

    fun setup(intent: Intent) {
        // The Intent must carry extras, or !! throws; "source" defaults to "History".
        val extras = intent.extras!!
        food = extras.getParcelable("food")
        searchResultItem = extras["foodSearchItem"] as FoodSearchResultItem?
        sourceFromQuickAdd = extras.getString("source", "History")
        selected = extras.getBoolean("item_already_selected", false)
        isUpcSearch = extras.getBoolean("upcSearch", false)
        isEditMode = extras.getBoolean("editMode", false)
        isFromHistory = extras.getBoolean("from_history", false)
        menuClosedTimestamp = extras.getString("ae_radial_menu_timestamp")
        originalDateGmt = getAddEventDate(intent)
        if (isFromHistory) {
            // For history entries the food's own timestamp replaces the event date when present.
            originalDateGmt = food?.timestampGMT ?: originalDateGmt
        }
        if (isEditMode) {
            // Edit mode reloads the stored copy by guid and keeps the Intent copy if none is
            // found.
            food = databaseHelper.getFoodByGuid(food?.guid) ?: food
        }
        food?.let {
            // The servings count is seeded before InitFood so that the UI's first values match it.
            setCurrentSelectedNumberOfServings(numberOfServingStringToFloat(getDefaultNumberOfServingString()))
            action.value = InitFood(it)
        }
        // A null food makes this comparison false, so nothing is downloaded; manually entered
        // foods are not downloaded either.
        if (NetworkUtil.isNetworkAvailable(context) && food?.manuallyEnteredText == false) {
            if (!MockUtil.isRunningTest()) {
                loading = true
            }
            // A search item from the Intent is preferred over one built from food.
            searchResultItem?.let(::downloadDetailedFood) ?: createSearchResultItemAndDownloadDetailedFood()
        }
    }

    fun updateFoodInDatabase(
        foodName: String,
        date: Date,
        numberOfServings: String,
        servingsSize: String
    ): Boolean {
        // Returns false when food is null or the save throws SQLException.
        return food?.let {
            try {
                updateGKFood(false, foodName, date, numberOfServings, servingsSize)
                databaseHelper.createOrUpdate(context, it)
                true
            } catch (exc: SQLException) {
                logger.e("Error updating food", exc)
                false
            }
        } ?: false
    }

    /**
     * Remembers the measure for later servings changes; e.g. 0.5 per slice × 3 slices gives
     * multiplier 1.5.
     */
    fun updateFoodWithNewServingSize(altMeasure: AltMeasure) {
        lastSelectedMeasure = altMeasure
        val multiplier = getMultiplier(altMeasure) * currentNumberOfServingInUi.toDouble()
        displayDetailedFood?.apply { servingQuantity = currentNumberOfServingInUi.toDouble() }
        updateDetailedFood(multiplier)
    }

    fun updateGKFood(
        isFromUnifiedFoodList: Boolean,
        foodName: String,
        timestamp: Date,
        numberOfServingsText: String,
        servingsSize: String
    ) {
        // The URL is captured before food may be replaced, so the old image survives when a fresh
        // GKFood is created.
        val previousImageUrl = food?.imageUrl
        if (isFromUnifiedFoodList && !selected) {
            food = GKFood()
        }
        // A local copy lets the photo null check smart-cast.
        val detailedFoodTmp = detailedFood
        food?.apply {
            timestampGMT = timestamp
            setSyncTimestampToNow(context, AppPreferences.getServerOffset(context))
            this.name = foodName
            // Calories are rounded and servingQuantity is parsed from the text, so a bad value
            // goes through getSafeFloatValue.
            calories = calories.getSafeValueRounded()
            servingQuantity =
                (InputUtility.replaceDecimalSeparatorWithPeriod(numberOfServingsText)).getSafeFloatValue()
            this.servingUnit = servingsSize
            when {
                detailedFoodTmp?.photo != null -> this.imageUrl = detailedFoodTmp.photo
                previousImageUrl != null -> this.imageUrl = previousImageUrl
            }
            this.source = "Nutritionix"
            // The fallback name is the foodName just assigned above.
            this.externalId = (detailedFoodTmp?.externalId ?: name)
            this.locale = LocaleUtility.localeString
        }
    }

    /**
     * Shows edit_food only when there is no search item and this is not a UPC search.
     */
    fun getTitle(): Int = if (searchResultItem == null && isUpcSearch.not()) R.string.edit_food else R.string.create_food

    fun setCurrentSelectedNumberOfServings(newValue: Float) {
        currentNumberOfServingInUi = newValue
    }

    /**
     * Events the view model posts to the UI; the data classes carry the values to display.
     */
    sealed class ConfirmFoodAction {
        data class InitFood(val food: GKFood) : ConfirmFoodAction()
        data class UpdateNumberOfServings(val qty: Float) : ConfirmFoodAction()
        object ShowMore : ConfirmFoodAction()
        object RefreshGKFood : ConfirmFoodAction()
        object RefreshDetailedFood : ConfirmFoodAction()
        object DetailFoodDownloaded : ConfirmFoodAction()
        object DisplayServingSizePicker : ConfirmFoodAction()
        data class RefreshProgressBarVisibility(val visibility: Int) : ConfirmFoodAction()
    }
}
