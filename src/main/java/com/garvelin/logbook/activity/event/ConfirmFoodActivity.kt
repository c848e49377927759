/*
 * Shows one food entry for the user to confirm before logging it: name, brand, image, number of
 * servings, serving size, a short nutrient summary and an expandable detailed nutrient panel.
 * ConfirmFoodActivityViewModel drives the screen. onCreate binds views and subscribes to its
 * action stream, then calls setup(intent); the InitFood action fills the views and attaches
 * listeners, and later actions refresh parts of the screen. Edits to the servings field go through
 * ServingsTextWatcher into the ViewModel, which can post UpdateNumberOfServings back. The save and
 * add icons validate the servings field, hand all field values to updateGKFood and return the food
 * and date in a result Intent.
 */
package com.garvelin.logbook.activity.event

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.models.food.DetailedFood
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.mock.MockObjects
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.AddEventReadOnlyItem
import com.garvelin.logbook.ui.DeleteFooterView
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.logbook.ui.event.DateTimeView
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher
import com.garvelin.logbook.utility.getSafeFloatValue
import com.garvelin.logbook.utility.getSafeValueOneDecimalPlace
import com.garvelin.logbook.utility.getSafeValueRounded
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.event.ConfirmFoodActivityViewModel
import com.garvelin.logbook.viewmodel.event.ConfirmFoodActivityViewModel.ConfirmFoodAction
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.MockUtil
import com.garvelin.util.NetworkUtil
import com.squareup.picasso.Picasso
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Date

class ConfirmFoodActivity : AddEventBaseActivity(), DeleteFooterView.OnDeleteListener {

    companion object {
        /**
         * Request code for the CustomFoodActivity launched by editFood; onActivityResult reacts
         * only to this code.
         */
        private const val EDIT_FOOD_REQ_CODE = 1
    }

    override val viewModel: ConfirmFoodActivityViewModel by viewModel()

    private lateinit var imageView: ImageView
    private lateinit var foodName: GarvelinTextView
    private lateinit var foodBrand: GarvelinTextView
    private lateinit var numberOfServings: EditTextWithTitleField
    private lateinit var servingsSize: EditTextWithTitleField
    private lateinit var carbsContainer: AddEventReadOnlyItem
    private lateinit var caloriesContainer: AddEventReadOnlyItem
    private lateinit var fatContainer: AddEventReadOnlyItem
    private lateinit var proteinContainer: AddEventReadOnlyItem
    private lateinit var progressBar: ProgressBar
    private lateinit var showMore: GarvelinTextView
    private lateinit var editFood: GarvelinTextView
    private lateinit var deleteFood: DeleteFooterView
    private lateinit var detailedFoods: LinearLayout
    private lateinit var basicFoodDetails: LinearLayout
    /**
     * Stays null until setUpFoodDetailViews runs in onCreate, so refreshDetailedFood reaches its
     * views through safe calls.
     */
    private var foodSearchViews: FoodSearchTextViews? = null
    /**
     * Built once in initDialog and reused by showNoInternetConnectionDialog. It is not cancelable,
     * so only one of its buttons closes it.
     */
    var noConnectionDialog: AlertDialog? = null

    /**
     * Copies the four on-screen values into the ViewModel's food, then returns that food in the
     * result Intent. updateGKFood runs first, so viewModel.food is read only after the typed
     * values have been handed over. The result also carries the date and editMode set to true,
     * with the caller's resultCode (204 or 209 in this class).
     */
    private fun createFoodAndFinish(resultCode: Int) {
        val newTitle = foodName.text.toString()
        val date = dateTimeView.dateWithZeroSeconds
        val numServing = numberOfServings.text.toString()
        val newServingUnit = servingsSize.text.toString()

        viewModel.updateGKFood(
            false, newTitle,
            date,
            numServing,
            newServingUnit
        )
        sendMixpanelData()

        val resultIntent = Intent()
        resultIntent.putExtra("food", viewModel.food)
        resultIntent.putExtra("date", dateTimeView.dateWithZeroSeconds)
        resultIntent.putExtra("editMode", true)
        setResult(resultCode, resultIntent)
        finish()
    }

    /**
     * Returns true and marks the servings field with an error when the ViewModel rejects its text.
     * The decimal separator goes through InputUtility first, so the check sees the locale's
     * separator replaced by a period.
     */
    private fun displayRequiredFieldError(): Boolean {
        if (viewModel.isInvalidFloatFieldEntry(InputUtility.replaceDecimalSeparatorWithPeriod(numberOfServings.text.toString()))) {
            numberOfServings.setError(getString(R.string.no_of_servings_required))
            return true
        }
        return false
    }

    /**
     * Offline, only the no-connection dialog appears. Online, the picker opens only when detail
     * data has alternative measures and nothing is loading. Otherwise, a food not entered by hand
     * with no detail yet sets askedForServingSize. The ViewModel's DisplayServingSizePicker action
     * calls back into this method. A manually entered food gets focus on the field, and any other
     * food has the field disabled.
     */
    private fun displayServingSizePicker() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            // Under test the detail data is replaced with a mocked DetailedFood, and a copy of it
            // becomes the display copy.
            if (MockUtil.isRunningTest()) {
                viewModel.detailedFood = MockObjects.Food.getMockedDetailedFood()
                viewModel.displayDetailedFood = DetailedFood()
                viewModel.displayDetailedFood?.copyFrom(viewModel.detailedFood)
            }
            if (viewModel.detailedFood?.altMeasures.isNullOrEmpty() || viewModel.loading) {
                if (viewModel.detailedFood == null && viewModel.food?.manuallyEnteredText == false) {
                    // downloading detail data
                    viewModel.askedForServingSize = true
                } else {
                    if (viewModel.food?.manuallyEnteredText == true)
                        servingsSize.requestFocus()
                    else
                        servingsSize.isEnabled = false
                }
            } else {
                setUpPicker()
            }
        } else {
            showNoInternetConnectionDialog()
        }
    }

    /**
     * Pushes the current fields into the ViewModel before building the editor's extras from it, so
     * CustomFoodActivity starts from what is on screen. Its result comes back through
     * onActivityResult with EDIT_FOOD_REQ_CODE.
     */
    private fun editFood() {
        val newTitle: String = foodName.text.toString()
        val date: Date = dateTimeView.dateWithZeroSeconds
        val numServing: String = numberOfServings.text.toString()
        val newServingUnit: String = servingsSize.text.toString()

        viewModel.updateGKFood(false, newTitle, date, numServing, newServingUnit)

        val intent = Intent(this, CustomFoodActivity::class.java)
        intent.putExtras(viewModel.getEditFoodExtras())
        intent.putExtra("skin", skin)
        startActivityForResult(intent, EDIT_FOOD_REQ_CODE)
    }

    /**
     * Decides whether the save or add menu item is enabled. Both fields must be non-empty and the
     * parsed servings must be above zero, so "0" keeps the item disabled.
     */
    private fun enableItem(): Boolean {
        val servings = getNumberOfServingsFromEditText()
        if (TextUtils.isEmpty(numberOfServings.text.toString())) return false
        if (TextUtils.isEmpty(servingsSize.text.toString())) return false
        return servings > 0
    }

    /**
     * Normalises the decimal separator before parsing, so the text is read the same way
     * displayDecimalFieldError checks it.
     */
    private fun getNumberOfServingsFromEditText(): Float {
        val numberWithDecimalPoint =
            InputUtility.replaceDecimalSeparatorWithPeriod(numberOfServings.text.toString())
        return numberWithDecimalPoint.getSafeFloatValue()
    }

    /**
     * Both buttons close the dialog, because AlertDialog dismisses itself after any button click,
     * even with an empty handler.
     */
    private fun initDialog() {
        noConnectionDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.we_are_sorry))
            .setMessage(getString(R.string.you_need_network_to_continue))
            .setNegativeButton(getString(R.string.try_again)) { _, _ -> }
            .setPositiveButton(getString(R.string.continue_text)) { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .create()
    }

    /**
     * Fills the four summary rows from viewModel.food. Carbs keep one decimal and the other values
     * are rounded. A missing serving unit falls back to the single-serving string. The image loads
     * through Picasso with the food drawable as placeholder.
     */
    private fun refreshBasicFood() {
        with(viewModel) {
            setViewSubtitle(
                carbsContainer,
                R.string.grams,
                food?.carbValue.getSafeValueOneDecimalPlace()
            )
            setViewSubtitle(
                caloriesContainer,
                R.string.calories_lower_case,
                food?.calories.getSafeValueRounded()
            )
            setViewSubtitle(fatContainer, R.string.grams, food?.fat.getSafeValueRounded())
            setViewSubtitle(proteinContainer, R.string.grams, food?.protein.getSafeValueRounded())
            servingsSize.text = food?.servingUnit ?: getString(R.string.single_serving)
            Picasso.get()
                .load(food?.imageUrl)
                .placeholder(R.drawable.food).into(imageView)
        }
    }

    /**
     * Does nothing while displayDetailedFood is null. Each nutrient row gets its own unit: grams,
     * milligrams or micrograms. Calories are converted to Float so they go through the same
     * rounding as the summary.
     */
    private fun refreshDetailedFood() {
        viewModel.displayDetailedFood?.apply {
            setViewSubtitle(
                foodSearchViews?.carbs,
                R.string.grams,
                carbohydrates.getSafeValueOneDecimalPlace()
            )
            setViewSubtitle(
                foodSearchViews?.fiber,
                R.string.grams,
                dietaryFiber.getSafeValueOneDecimalPlace()
            )
            setViewSubtitle(foodSearchViews?.sugar, R.string.grams, sugars.getSafeValueOneDecimalPlace())
            setViewSubtitle(
                foodSearchViews?.cals,
                R.string.calories_lower_case,
                calories.toFloat().getSafeValueRounded()
            )
            setViewSubtitle(foodSearchViews?.fat, R.string.grams, totalFat.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.satFat, R.string.grams, saturatedFat.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.protein, R.string.grams, protein.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.cholesterol, R.string.mg, cholesterol.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.sodium, R.string.mg, sodium.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.vitA, R.string.mcg, vitaminA.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.vitC, R.string.mg, vitaminC.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.calcium, R.string.mg, calcium.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.iron, R.string.mg, iron.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.phosphorus, R.string.mg, phosphorus.getSafeValueOneDecimalPlace())
            setViewSubtitle(foodSearchViews?.potassium, R.string.mg, potassium.getSafeValueOneDecimalPlace())
        }
    }

    /**
     * Only a parsed value above zero reaches processNumberOfServingsChanged. Empty text or "0"
     * leaves the ViewModel's quantity unchanged.
     */
    private fun refreshNumberOfServings(s: Editable) {
        viewModel.run {
            val numberOfServings = numberOfServingStringToFloat(s.toString())
            if (numberOfServings > 0) {
                processNumberOfServingsChanged(numberOfServings)
            }
        }
    }

    private fun sendMixpanelData() {
        val info = ArrayList<String>()
        info.add("Medication")
    }

    /**
     * Passes an Intent from CustomFoodActivity straight back to this screen's caller.
     */
    private fun setResultDataAndFinish(resultCode: Int, data: Intent?) {
        setResult(resultCode, data)
        finish()
    }

    /**
     * Collects the fifteen detailed nutrient rows into one holder so refreshDetailedFood can
     * address them by field.
     */
    private fun setUpFoodDetailViews() {
        foodSearchViews = FoodSearchTextViews()
        foodSearchViews?.cals = findViewById(R.id.detailed_calories)
        foodSearchViews?.fat = findViewById(R.id.detailed_fat)
        foodSearchViews?.satFat = findViewById(R.id.detailed_saturated_fat)
        foodSearchViews?.cholesterol = findViewById(R.id.detailed_cholesterol)
        foodSearchViews?.sodium = findViewById(R.id.detailed_sodium)
        foodSearchViews?.potassium = findViewById(R.id.detailed_potassium)
        foodSearchViews?.carbs = findViewById(R.id.detailed_carbs)
        foodSearchViews?.fiber = findViewById(R.id.detailed_dietary_fiber)
        foodSearchViews?.sugar = findViewById(R.id.detailed_sugars)
        foodSearchViews?.protein = findViewById(R.id.detailed_protein)
        foodSearchViews?.vitA = findViewById(R.id.detailed_vitamin_a)
        foodSearchViews?.vitC = findViewById(R.id.detailed_vitamin_c)
        foodSearchViews?.calcium = findViewById(R.id.detailed_calcium)
        foodSearchViews?.iron = findViewById(R.id.detailed_iron)
        foodSearchViews?.phosphorus = findViewById(R.id.detailed_phosphorus)
    }

    /**
     * Runs after setUpViews in the InitFood handler. The default servings text is therefore
     * already set before this watcher is attached and does not trigger it.
     */
    private fun setUpListeners() {
        val listener = ServingsTextWatcher()
        numberOfServings.addTextChangedListener(listener)
        showMore.setOnClickListener { showMore() }
        // In edit mode the edit-food link is hidden and gets no click handler.
        if (viewModel.isEditMode) {
            editFood.visibility = View.GONE
        } else {
            editFood.setOnClickListener { editFood() }
        }
    }

    /**
     * Builds a NumberPicker over the ViewModel's measurement labels, indexed 0 to size-1. On OK
     * the chosen index is used both in finalServings and in detailedFood.altMeasures, so the two
     * lists must share order and length. If the list is empty, no dialog is shown.
     */
    private fun setUpPicker() {
        val dialogView =
            getLayoutInflater().inflate(R.layout.medication_type_picker_dialog, null)
        val picker =
            dialogView.findViewById<View>(R.id.medication_type_picker) as NumberPicker
        val finalServings = viewModel.getDetailedFoodMeasurements()
        if (finalServings.isNotEmpty()) {
            picker.minValue = 0
            picker.maxValue = finalServings.size - 1
            picker.displayedValues = finalServings.toTypedArray<String>()
            // A previous choice wins over the food's own unit. If neither label is in the list,
            // the picker stays at its first entry.
            var selectedServing = viewModel.lastSelectedServingSize
            if (selectedServing == null) selectedServing = viewModel.getFoodServingUnit()
            for (i in finalServings.indices) {
                if (finalServings[i] == selectedServing) {
                    picker.setValue(i)
                    break
                }
            }
            // Skips showing the dialog while the activity is finishing, since a dialog cannot
            // attach to a window that is going away.
            if (!isFinishing) {
                AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        val servingSizeSelected =
                            finalServings[picker.value]
                        viewModel.lastSelectedServingSize = servingSizeSelected
                        viewModel.displayDetailedFood?.run {
                            setServingUnit(servingSizeSelected)
                        }

                        servingsSize.text = servingSizeSelected
                        viewModel.detailedFood?.altMeasures?.let {
                            viewModel.updateFoodWithNewServingSize(it[picker.value])
                        }
                    }
                    .setNegativeButton(R.string.cancel, null).show()
            }
        }
    }

    /**
     * Fills the header and servings fields from the GKFood sent in InitFood. A missing brand makes
     * its view INVISIBLE rather than GONE, so the layout keeps its space. The servings field
     * accepts decimal numbers, is limited by InputUtility.NumberInputFilter, and has a
     * SwitchDecimalTextWatcher on its inner EditText.
     */
    private fun setUpViews(food: GKFood) {
        foodName.text = food.name
        if (food.isBrandSet) {
            foodBrand.text = food.brand
        } else {
            foodBrand.visibility = View.INVISIBLE
        }
        Picasso.get()
            .load(food.imageUrl)
            .placeholder(R.drawable.food).into(imageView)
        servingsSize.text = food.servingUnit ?: getString(R.string.single_serving)
        numberOfServings.text = viewModel.getDefaultNumberOfServingString()
        numberOfServings.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        numberOfServings.setFilters(
            InputUtility.NumberInputFilter(
                4,
                3
            )
        )
        val numberOfServingsEditText: EditText = numberOfServings.editText
        numberOfServings.addTextChangedListener(
            SwitchDecimalTextWatcher(
                numberOfServingsEditText
            )
        )
        refreshBasicFood()
        // The serving-size field is enabled only if a network was available at setup. It is made
        // non-focusable, so a tap opens the picker instead of a keyboard.
        servingsSize.isEnabled = NetworkUtil.isNetworkAvailable(this)
        servingsSize.setEditTextFocusable(false)
        servingsSize.setOnClickListener { displayServingSizePicker() }
        // Recomputes the menu state now that both fields hold their initial text.
        refreshMenuItem()
    }

    /**
     * Picks one of three subtitles. A non-zero value is formatted with "#.#", keeping at most one
     * fractional digit, and placed with its unit in quantity_format_units. For the percentage
     * unit, spaces are removed. Zero gives the zero string with the unit, and null gives a hyphen,
     * so missing data differs from a measured zero.
     */
    private fun setViewSubtitle(view: AddEventReadOnlyItem?, resource: Int, value: Double?) {
        val subtitle =  when {
            value != null && value != 0.0 -> {
                val df = LocaleUtility.getDecimalFormat("#.#")
                val titleFormat = getString(R.string.quantity_format_units)
                val titleString = getString(resource)
                String.format(
                    titleFormat,
                    df.format(value),
                    titleString
                ).let { if (resource == R.string.percentage) it.replace(" ", "") else it }
            }
            value != null -> {
                String.format(
                    getString(R.string.quantity_format_units),
                    getString(R.string.zero),
                    getString(resource)
                )
            }
            else -> {
                getString(R.string.hyphen)
            }
        }
        view?.setSubtitle(subtitle)
    }

    /**
     * Widens to Double and uses the nullable overload, so a Float never reaches the hyphen case.
     */
    private fun setViewSubtitle(view: AddEventReadOnlyItem?, resource: Int, value: Float) {
        setViewSubtitle(view, resource, value.toDouble())
    }

    /**
     * The button's current label decides the direction. Expanding needs a network. If
     * shouldShowMore is true, the detailed panel is filled and swapped in. Otherwise a spinner
     * shows and askedForShowMore is set, and the ViewModel's ShowMore action calls this method
     * again. Collapsing needs no network and only swaps the panels back.
     */
    private fun showMore() {
        if (showMore.text.toString() == getString(R.string.show_more)) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                if (viewModel.shouldShowMore()) {
                    refreshDetailedFood()
                    basicFoodDetails.visibility = View.GONE
                    detailedFoods.visibility = View.VISIBLE
                    showMore.text = getString(R.string.show_less)
                } else {
                    progressBar.visibility = View.VISIBLE
                    viewModel.askedForShowMore = true
                }
            } else {
                showNoInternetConnectionDialog()
            }
        } else {
            basicFoodDetails.visibility = View.VISIBLE
            detailedFoods.visibility = View.GONE
            showMore.text = getString(R.string.show_more)
        }
    }

    /**
     * takeIf avoids calling show on a dialog that is already visible.
     */
    private fun showNoInternetConnectionDialog() {
        noConnectionDialog?.takeIf { !it.isShowing }?.show()
    }

    /**
     * Setting the text fires ServingsTextWatcher, so a ViewModel-supplied quantity also refreshes
     * the menu state.
     */
    private fun updateNumberOfServings(qty: Float) {
        val formattedQty = viewModel.getFormattedFloatStringWithThreeDecimals(qty)
        numberOfServings.text = formattedQty
    }

    override fun getSkinnableChildren(): List<View> {
        return listOf(findViewById<View>(R.id.toolbar))
    }

    /**
     * Adds the food only when the servings field passes validation, and finishes with result code
     * 204.
     */
    override fun addMoreIconClicked() {
        val hasError = displayRequiredFieldError()
        if (!hasError) {
            createFoodAndFinish(204)
        }
    }

    /**
     * From the editor, RESULT_OK finishes this screen with the current field values and code 204.
     * A 204 with data forwards the editor's Intent unchanged. Any other result leaves this screen
     * open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            EDIT_FOOD_REQ_CODE -> when (resultCode) {
                Activity.RESULT_OK -> createFoodAndFinish(204)
                204 -> if (data != null) setResultDataAndFinish(
                    resultCode,
                    data
                )
            }
        }
    }

    /**
     * Views are bound and the detail holder and dialog are created before the observers are
     * registered. The observers are registered before viewModel.setup(intent), so every action
     * handler finds its views ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_food)
        dateTimeView = findViewById<View>(R.id.dateTimeView) as DateTimeView
        imageView = findViewById<View>(R.id.imageView) as ImageView
        foodName = findViewById<View>(R.id.foodName) as GarvelinTextView
        foodBrand = findViewById<View>(R.id.foodBrand) as GarvelinTextView
        numberOfServings =
            findViewById<View>(R.id.numberOfServings) as EditTextWithTitleField
        servingsSize = findViewById<View>(R.id.servingsSize) as EditTextWithTitleField
        carbsContainer = findViewById<View>(R.id.carbsContainer) as AddEventReadOnlyItem
        caloriesContainer =
            findViewById<View>(R.id.caloriesContainer) as AddEventReadOnlyItem
        fatContainer = findViewById<View>(R.id.fatContainer) as AddEventReadOnlyItem
        proteinContainer =
            findViewById<View>(R.id.proteinContainer) as AddEventReadOnlyItem
        progressBar = findViewById<View>(R.id.progressBar) as ProgressBar
        showMore = findViewById<View>(R.id.showMore) as GarvelinTextView
        editFood = findViewById<View>(R.id.editFood) as GarvelinTextView
        deleteFood = findViewById<View>(R.id.deleteFood) as DeleteFooterView
        detailedFoods = findViewById<View>(R.id.detailedFoods) as LinearLayout
        basicFoodDetails = findViewById<View>(R.id.basicFoodDetails) as LinearLayout
        setUpFoodDetailViews()
        initDialog()
        // InitFood is the only action that fills the views and attaches listeners. The other
        // actions assume that has already happened.
        viewModel.action.observe(this) { action ->
            when (action) {
                is ConfirmFoodAction.InitFood -> {
                    setUpViews(action.food)
                    setUpListeners()
                }
                ConfirmFoodAction.DetailFoodDownloaded -> refreshMenuItem()
                ConfirmFoodAction.ShowMore -> showMore()
                ConfirmFoodAction.DisplayServingSizePicker -> displayServingSizePicker()
                ConfirmFoodAction.RefreshDetailedFood -> refreshDetailedFood()
                ConfirmFoodAction.RefreshGKFood -> refreshBasicFood()
                is ConfirmFoodAction.RefreshProgressBarVisibility -> progressBar.visibility =
                    action.visibility
                is ConfirmFoodAction.UpdateNumberOfServings -> updateNumberOfServings(action.qty)
            }
        }

        // The ViewModel can also replace the serving-size text directly, apart from the action
        // stream.
        viewModel.updateServingsSizeText.observe(this) { text ->
            servingsSize.text = text
        }
        viewModel.setup(intent)
        readAndApplySkin()
        setUpToolbarTitle(viewModel.getTitle(), isRedesign = isRedesign)
        // The delete footer is given isFromHistory, as is the save icon below.
        deleteFood.init(getString(R.string.delete_food), this, viewModel.isFromHistory)
        enableSaveIcon(viewModel.isFromHistory)
        // Shows the entry's original date from the ViewModel. On save, the date is read back from
        // this view.
        dateTimeView.setDate(viewModel.originalDateGmt)
    }

    /**
     * Deletes through the ViewModel and closes without setting a result.
     */
    override fun onDelete() {
        viewModel.deleteFood()
        finish()
    }

    /**
     * After validation, an entry opened from history is written to the database first. Both paths
     * then finish with code 209 and the updated food.
     */
    override fun saveIconClicked() {
        val hasError = displayRequiredFieldError()
        if (!hasError) {
            if (viewModel.isFromHistory) {
                val name: String = foodName.getText().toString()
                val date: Date = dateTimeView.dateWithZeroSeconds
                val servings: String = numberOfServings.getText().toString()
                val servingSize: String = servingsSize.getText().toString()

                viewModel.updateFoodInDatabase(name, date, servings, servingSize)
            }
            createFoodAndFinish(209)
        }
    }

    /**
     * Stores the enabled state for the base activity, then invalidates the options menu so it is
     * rebuilt with that state.
     */
    override fun refreshMenuItem() {
        menuItemEnabled = enableItem()
        invalidateOptionsMenu()
    }

    /**
     * Only afterTextChanged acts. The ViewModel's quantity is updated only when the food has a
     * serving unit, but the menu state is recomputed on every edit.
     */
    private inner class ServingsTextWatcher : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence, start: Int, count: Int, after: Int
        ) {
            // Do nothing
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            //do nothing
        }

        override fun afterTextChanged(s: Editable) {
            if (viewModel.food?.servingUnit != null) {
                refreshNumberOfServings(s)
            }
            refreshMenuItem()
        }
    }

    /**
     * Plain holder for the detailed nutrient rows. Each field is null until setUpFoodDetailViews
     * fills it with findViewById.
     */
    class FoodSearchTextViews {
        var cals: AddEventReadOnlyItem? = null
        var fat: AddEventReadOnlyItem? = null
        var satFat: AddEventReadOnlyItem? = null
        var cholesterol: AddEventReadOnlyItem? = null
        var sodium: AddEventReadOnlyItem? = null
        var potassium: AddEventReadOnlyItem? = null
        var carbs: AddEventReadOnlyItem? = null
        var fiber: AddEventReadOnlyItem? = null
        var sugar: AddEventReadOnlyItem? = null
        var protein: AddEventReadOnlyItem? = null
        var vitA: AddEventReadOnlyItem? = null
        var vitC: AddEventReadOnlyItem? = null
        var calcium: AddEventReadOnlyItem? = null
        var iron: AddEventReadOnlyItem? = null
        var phosphorus: AddEventReadOnlyItem? = null
    }
}
