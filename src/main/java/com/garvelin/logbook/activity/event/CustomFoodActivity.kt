/*
 * Runs a form for entering or editing a custom food entry with name, brand, serving size, number
 * of servings, carbs, and optional calories, fat and protein. On each field edit, a
 * BasicChangesTextWatcher copies the new value into the view model's food and calls
 * refreshFoodViewState. The view model's live data then drives render, which writes values back
 * into the fields through the updateTextIfDifferent helpers. Shared watchers also re-evaluate
 * whether the save menu item is enabled and whether the update warning shows. Saving validates the
 * fields, pushes date, sync and source fields into the food, and returns the food and date in a
 * result Intent with code 209 for save or 204 for add more.
 */
package com.garvelin.logbook.activity.event

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import app.preferences.AppPreferences
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.i18n.InputUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.DeleteFooterView
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.logbook.utility.SwitchDecimalTextWatcher
import com.garvelin.logbook.utility.getLocaleFloat
import com.garvelin.logbook.utility.getLocaleSafeFloat
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.utility.toFloatLocale
import com.garvelin.logbook.utility.toFloatLocaleSafe
import com.garvelin.logbook.utility.updateTextIfDifferent
import com.garvelin.logbook.utility.updateTextIfDifferentValue
import com.garvelin.logbook.viewmodel.event.CustomFoodActivityViewModel
import com.garvelin.ui.utils.isRedesign
import com.garvelin.util.Logging
import java.text.DecimalFormatSymbols
import org.koin.androidx.viewmodel.ext.android.viewModel

class CustomFoodActivity : AddEventBaseActivity(), DeleteFooterView.OnDeleteListener {
	
	private lateinit var brandName: EditTextWithTitleField
	private lateinit var carbs: EditTextWithTitleField
	private lateinit var deleteFood: DeleteFooterView
	private lateinit var fat: EditTextWithTitleField
	private lateinit var foodName: EditTextWithTitleField
	private lateinit var numOfServings: EditTextWithTitleField
	private lateinit var protein: EditTextWithTitleField
	private lateinit var calories: EditTextWithTitleField
	private lateinit var servingSize: EditTextWithTitleField
	private lateinit var updateWarningLayout: LinearLayout

	/**
	 * A single instance is shared by name, serving size, servings and carbs, so any of them
	 * re-evaluates the menu item's enabled state.
	 */
	private val quantityWatcher = QuantityTextWatcher()
	/**
	 * A single instance is shared by every field, so any edit re-checks whether the update warning
	 * should be visible.
	 */
	private val textChangedWatcher = TextChangedWatcher()
	/**
	 * Held as a field so render can switch it off while writing a formatted carb value and switch
	 * it back on afterwards.
	 */
	private val carbsNumberInputFilter = InputUtility.NumberInputFilter(4, 1)

	override val viewModel: CustomFoodActivityViewModel by viewModel()

	companion object {
		// Shown in the servings field when the food's quantity is null or zero.
		const val NO_OF_SERVINGS_DEFAULT_VALUE = 1f
	}

	/**
	 * Calls refreshValuesFromViews first so the returned food carries the current date and cleared
	 * source fields. The edit event is logged only in edit-search mode and only when isFoodEdited
	 * reports a change. Reading isFoodEdited runs refreshValuesFromViews a second time.
	 */
	private fun createFoodAndFinish(resultCode: Int) {
		refreshValuesFromViews()

		if (viewModel.isEditSearchItem && isFoodEdited) {
			viewModel.logEditFoodEvent()
		}

		val data = Intent()
		data.putExtra("food", viewModel.food)
		data.putExtra("date", dateTimeView.dateWithZeroSeconds)
		setResult(resultCode, data)
		finish()
	}

	/**
	 * This is the quick-carb case: name empty, servings empty or parsing to 0, and serving size
	 * empty. In that case only carbs are validated. For example, name "", servings "0", size ""
	 * and carbs "" produces a carbs error and returns true. If any of the three fields has
	 * content, the full required-field check runs instead.
	 */
	private fun displayQuickCarbError() : Boolean {
		var isError = false
		if (foodName.text.toString().isEmpty() && (numOfServings.text.toString().isEmpty() || (numOfServings.text.toString().isNotEmpty() && numOfServings.text.toString().toFloatLocaleSafe() == 0f)) && servingSize.text.toString().isEmpty()) {
			if (viewModel.isInvalidFloatFieldEntry(InputUtility.replaceDecimalSeparatorWithPeriod(carbs.text.toString()))) {
				carbs.setError(getString(R.string.carbs_required))
				foodName.setError(null)
				numOfServings.setError(null)
				servingSize.setError(null)
				isError = true
			} else {
				carbs.setError(null)
			}
		} else if (displayRequiredFieldError()) {
			isError = true
		}
		return isError
	}

	/**
	 * Every check runs even after an earlier failure, so all missing fields show their errors at
	 * once. Servings are checked by the view model after the locale decimal separator is swapped
	 * for a period; the other fields are only checked for emptiness.
	 */
	private fun displayRequiredFieldError() : Boolean {
		var isError = false
		var warningText: String?
		val smallWarningText: String?
		if (foodName.text.toString().isEmpty()) {
			warningText = getString(R.string.name_required)
			foodName.setError(warningText)
			isError = true
		} else {
			foodName.setError(null)
		}
		if (carbs.text.toString().isEmpty()) {
			warningText = getString(R.string.carbs_required)
			carbs.setError(warningText)
			isError = true
		} else {
			carbs.setError(null)
		}
		if (viewModel.isInvalidFloatFieldEntry(InputUtility.replaceDecimalSeparatorWithPeriod(numOfServings.text.toString()))) {
			warningText = getString(R.string.no_of_servings_required)
			numOfServings.setError(warningText)
			isError = true
		} else {
			numOfServings.setError(null)
		}
		if (servingSize.text.toString().isEmpty()) {
			smallWarningText = getString(R.string.servings_size_required)
			servingSize.setError(smallWarningText)
			isError = true
		} else {
			servingSize.setError(null)
		}
		return isError
	}

	/**
	 * This getter has side effects: each read runs refreshValuesFromViews, which stamps the sync
	 * time, clears source and locale, and publishes a new view state before comparing with the
	 * original.
	 */
	private val isFoodEdited : Boolean get() {
		refreshValuesFromViews()
		val isChanged = viewModel.isFoodChangedFromOriginal()

		return isChanged
	}

	/**
	 * Only a positive parsed quantity reaches the view model, so typing 0 leaves the nutrient
	 * values as they were.
	 */
	private fun refreshNutritientsValues(editable: Editable) {
		val quantity = editable.toString().toFloatLocaleSafe()
		if (quantity > 0) {
			viewModel.refreshNutritientsValues(quantity)
		}
	}

	/**
	 * Copies the picked date, with seconds zeroed, into the food and sets its sync timestamp using
	 * the stored server offset. New entries take the view model's edge-case image URL. A named
	 * food is marked as manually entered and loses its external id. Source and locale are cleared
	 * on every call, and the view state is then republished.
	 */
	private fun refreshValuesFromViews() {
		if (dateTimeView.date != null) {
			val date = dateTimeView.dateWithZeroSeconds
			if (date != null) {
				viewModel.food.timestampGMT = date
				viewModel.food.setSyncTimestampToNow(this, AppPreferences.getServerOffset(this))
			}
		}
		if (!viewModel.isEditExistingEntry) {
			viewModel.food.imageUrl = viewModel.mEdgeCaseImgUrl
		}
		val foodName = viewModel.food.name
		if (!foodName.isNullOrEmpty()) {
			viewModel.food.manuallyEnteredText = true
			viewModel.food.externalId = null
		}

		viewModel.food.source = null
		viewModel.food.locale = null
		viewModel.refreshFoodViewState()
	}

	fun render(viewState: CustomFoodActivityViewModel.ViewState) {
		// The date is applied before the early return, so it is set even when the rest of the form
		// is not filled.
		if (viewState.originalDateGmt != null) dateTimeView.setDate(viewState.originalDateGmt)

		if (!viewModel.isValidEditMode() || !viewState.isInitialized) return

		// hide the update warning layout
		updateWarningLayout.visibility = View.GONE

		// Field values are written back only when they differ, which keeps the change watchers
		// from treating a render as a user edit.
		val food = viewState.food
		foodName.updateTextIfDifferent(food.name)
		if (food.isBrandSet) {
			brandName.updateTextIfDifferent(food.brand)
		}
		servingSize.updateTextIfDifferent(food.servingUnit)
		// Both null and zero fall back to the default of 1 serving.
		if (food.servingQuantity == null) {
			numOfServings.updateTextIfDifferentValue(NO_OF_SERVINGS_DEFAULT_VALUE)
		} else if (food.servingQuantity == 0f) { // a zero quantity also falls back to the default
			numOfServings.updateTextIfDifferentValue(NO_OF_SERVINGS_DEFAULT_VALUE)
		} else {
			numOfServings.updateTextIfDifferentValue(food.servingQuantity)
		}
		val groupingSeparator = DecimalFormatSymbols.getInstance().groupingSeparator

		// Rounds to one decimal, drops a trailing zero, then strips the locale grouping separator
		// so toFloatLocale can parse the text. For example, 1234.0 formatted as "1,234.0" in an
		// English locale becomes "1,234", then "1234", which parses to 1234.
		var carbText = InputUtility.formatAndRoundNumber(food.carbs, 1)
		carbText = InputUtility.removeTrailingZero(carbText)
		// Remove grouping separator before converting to float
		carbText = carbText.replace("$groupingSeparator", "")
		// The filter is off only for this programmatic write, so a formatted value is not rejected
		// by the input limits.
		carbsNumberInputFilter.setEnabled(false)
		carbs.updateTextIfDifferentValue(carbText.toFloatLocale())
		carbsNumberInputFilter.setEnabled(true)
		// Optional nutrients are written only when positive, so a zero or null value leaves the
		// field as it is.
		if (food.calories != null && food.calories.toFloat() > 0) {
			calories.updateTextIfDifferentValue(food.calories)
		}

		if (food.fat != null && food.fat.toFloat() > 0) {
			fat.updateTextIfDifferentValue(food.fat)
		}

		if (food.protein != null && food.protein.toFloat() > 0) {
			protein.updateTextIfDifferentValue(food.protein)
		}
	}

	private fun setupListeners() {
		// Nutrient rescaling on servings changes is hooked up only when the food has a serving
		// unit.
		if (viewModel.foodHasServingUnit()) {
			numOfServings.addTextChangedListener(ServingsTextWatcher())
		}

		foodName.addTextChangedListener(quantityWatcher)
		foodName.addTextChangedListener(textChangedWatcher)
		// Each of these watchers copies its field into the view model's food; without them, edits
		// never reach the saved result.
		foodName.addTextChangedListener(BasicChangesTextWatcher(ChangeableFieldType.NAME)) // DO NOT remove

		brandName.addTextChangedListener(BasicChangesTextWatcher(ChangeableFieldType.BRAND)) // DO NOT remove
		brandName.addTextChangedListener(textChangedWatcher)

		servingSize.addTextChangedListener(quantityWatcher)
		servingSize.addTextChangedListener(textChangedWatcher)
		servingSize.addTextChangedListener(BasicChangesTextWatcher(ChangeableFieldType.SERVING_SIZE)) // DO NOT remove

		numOfServings.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
		numOfServings.setFilters(InputUtility.NumberInputFilter(4, 3))
		numOfServings.addTextChangedListener(quantityWatcher)
		numOfServings.addTextChangedListener(SwitchDecimalTextWatcher(numOfServings.editText))
		numOfServings.addTextChangedListener(BasicChangesTextWatcher(ChangeableFieldType.NUMBER_OF_SERVINGS)) // DO NOT remove
		numOfServings.addTextChangedListener(textChangedWatcher)

		carbs.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
		carbs.setFilters(carbsNumberInputFilter)
		carbs.addTextChangedListener(quantityWatcher)
		carbs.addTextChangedListener(SwitchDecimalTextWatcher(carbs.editText))
		carbs.addTextChangedListener(BasicChangesTextWatcher(ChangeableFieldType.CARBS)) // DO NOT remove
		carbs.addTextChangedListener(textChangedWatcher)

		// Calories, fat and protein accept whole numbers only, limited to 5 characters.
		calories.setRawInputType(InputType.TYPE_CLASS_NUMBER)
		calories.disableDecimalAndMinusSigns()
		calories.setFilters(InputFilter.LengthFilter(5))
		calories.addTextChangedListener(BasicChangesTextWatcher(ChangeableFieldType.CALORIES)) // DO NOT remove
		calories.addTextChangedListener(textChangedWatcher)

		fat.setRawInputType(InputType.TYPE_CLASS_NUMBER)
		fat.disableDecimalAndMinusSigns()
		fat.setFilters(InputFilter.LengthFilter(5))
		fat.addTextChangedListener(BasicChangesTextWatcher(ChangeableFieldType.FAT)) // DO NOT remove
		fat.addTextChangedListener(textChangedWatcher)

		protein.setRawInputType(InputType.TYPE_CLASS_NUMBER)
		protein.disableDecimalAndMinusSigns()
		protein.setFilters(InputFilter.LengthFilter(5))
		protein.addTextChangedListener(BasicChangesTextWatcher(ChangeableFieldType.PROTEIN)) // DO NOT remove
		protein.addTextChangedListener(textChangedWatcher)

		// On new entries, focusing the serving size clears the default single-serving text that
		// onCreate puts there.
		if (!viewModel.isEditExistingEntry) {
			servingSize.setFocusChangeListener { hasFocus ->
				if (hasFocus && servingSize.text.toString() == getString(R.string.single_serving)) {
					servingSize.setText("")
				}
			}
		}
	}

	/**
	 * Only the four required fields count; calories, fat and protein do not affect whether saving
	 * is allowed.
	 */
	private fun shouldEnableMenuItem(): Boolean {
		return (foodName.text.length > 0
				&& carbs.text.length > 0
				&& numOfServings.text.length > 0
				&& servingSize.text.length > 0)
	}

	private fun showOrdHideUpdateWarning() {
		updateWarningLayout.visibility = if (isFoodEdited) View.VISIBLE else View.GONE
	}

	/**
	 * Always uses the full required-field check, then logs the radial-menu close time from the
	 * intent extras, which may be null, before returning with code 204.
	 */
	override fun addMoreIconClicked() {
		val hasEmptyFields = displayRequiredFieldError()
		if (hasEmptyFields) return

		val radialMenuTimestamp = intent.extras?.getString("radial_menu_closed_date")
		EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ADD_EVENT_CREATED_CUSTOM_FOOD, EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP, radialMenuTimestamp)

		createFoodAndFinish(204)
	}

	override fun getSkinnableChildren(): List<View> {
		return listOf<View>(findViewById(R.id.toolbar))
	}

	/**
	 * The views are bound before viewModel.onCreate, listeners and the observer are set up,
	 * because render and the watchers use them. Listeners are attached before the custom-food
	 * defaults are set, so those defaults flow through the watchers into the food.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_custom_food)

		dateTimeView = findViewById(R.id.dateTimeView)
		updateWarningLayout = findViewById(R.id.updateWarningLayout)
		foodName = findViewById(R.id.foodName)
		brandName = findViewById(R.id.brandName)
		numOfServings = findViewById(R.id.numOfServings)
		servingSize = findViewById(R.id.servingSize)
		carbs = findViewById(R.id.carbs)
		calories = findViewById(R.id.calories)
		fat = findViewById(R.id.fat)
		protein = findViewById(R.id.protein)
		deleteFood = findViewById(R.id.deleteFood)
		logger = Logging.getLoggerForThisClass()

		viewModel.onCreate(intent)
		readAndApplySkin()
		setUpToolbarTitle(viewModel.getTitle(), isRedesign = isRedesign)
		deleteFood.init(getString(R.string.delete_food), this, viewModel.isFromHistory)
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
		enableSaveIcon(viewModel.isFromHistory)
		setupListeners()
		viewModel.liveData.observe(this, Observer(::render))

		if (viewModel.isCustomFood()) {
			servingSize.setText(getString(R.string.single_serving))
			numOfServings.setText("1")
		}
	}

	/**
	 * Deletes through the view model and closes without setting a result.
	 */
	override fun onDelete() {
		viewModel.deleteFood(this)
		finish()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// In edit-search mode, the home, save and add-more items are handled here and false is
		// returned. Other modes defer to the superclass.
		if (viewModel.isEditSearchItem) {
			// Need to handle clicks in order to prompt user if updates are lost upon navigating back in Edit mode
			when {
				// When there are unsaved changes, back navigation is confirmed in a dialog;
				// cancelling only dismisses it.
				item.itemId == android.R.id.home -> if (isFoodEdited) {
					AlertDialog.Builder(this)
						.setTitle(getString(R.string.are_you_sure))
						.setMessage(getString(R.string.updates_not_saved))
						.setPositiveButton(getString(R.string.ok)) { _, _ -> onBackPressed() }
						.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
						.show()
				} else {
					onBackPressed()
				}
				item.itemId == R.id.save_checkmark -> saveIconClicked()
				// With no changes, add more returns RESULT_OK with no food data instead of
				// validating and saving.
				item.itemId == R.id.add_more -> if (isFoodEdited) {
					addMoreIconClicked()
				} else { //User doesn't need alert since no updates were made to the form
					setResult(Activity.RESULT_OK)
					finish()
				}
			}
			return false
		}
		return super.onOptionsItemSelected(item)
	}

	/**
	 * Stores the enabled flag, then invalidates the options menu so it is redrawn with that state.
	 */
	override fun refreshMenuItem() {
		menuItemEnabled = shouldEnableMenuItem()
		invalidateOptionsMenu()
	}

	override fun saveIconClicked() {
		// The check uses the food name held in the view model, not the field text, to choose
		// between quick-carb validation and full validation.
		if (viewModel.food.name.isNullOrEmpty())  {
			val hasError = displayQuickCarbError()
			if (hasError)  {
				return
			}
		} else {
			val hasEmptyFields = displayRequiredFieldError()
			if (hasEmptyFields) return
		}

		refreshValuesFromViews()

		// The food is persisted here only for entries opened from history; in other cases only the
		// result Intent carries it back.
		if (viewModel.isFromHistory) {
			viewModel.createOrUpdateFood(this)
		}
		createFoodAndFinish(209)
	}

	/**
	 * Only afterTextChanged acts, by recomputing whether the save menu item is enabled.
	 */
	private inner class QuantityTextWatcher : TextWatcher {
		override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

		override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

		override fun afterTextChanged(editable: Editable) {
			refreshMenuItem()
		}
	}

	/**
	 * After each edit, recomputes whether the form differs from the original and shows or hides
	 * the warning.
	 */
	private inner class TextChangedWatcher : TextWatcher {
		override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

		override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

		override fun afterTextChanged(editable: Editable) {
			showOrdHideUpdateWarning()
		}
	}

	private inner class ServingsTextWatcher : TextWatcher {
		override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

		override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

		/**
		 * Nutrients are rescaled only once the food has a name.
		 */
		override fun afterTextChanged(editable: Editable) {
			if (!viewModel.food.name.isNullOrEmpty()) {
				refreshNutritientsValues(editable)
			}
		}

	}
	/**
	 * Each instance remembers its own field's text before a change, so edits that leave the text
	 * the same, such as render writing identical text, do not touch the model.
	 */
	private inner class BasicChangesTextWatcher(val type: ChangeableFieldType) : TextWatcher {

		var beforeChange: String = ""

		override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
			beforeChange = charSequence.toString()
		}

		override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

		override fun afterTextChanged(editable: Editable) {
			if (beforeChange == editable.toString()) return

			viewModel.apply {
				when (type) {
					ChangeableFieldType.NAME -> food.name = editable.toString()
					ChangeableFieldType.BRAND -> food.brand = editable.toString()
					// Servings are stored only when positive, so clearing the field keeps the
					// previous quantity in the food.
					ChangeableFieldType.NUMBER_OF_SERVINGS -> {
						val quantity = editable.getLocaleSafeFloat()
						if (quantity > 0) food.servingQuantity = quantity
					}
					ChangeableFieldType.SERVING_SIZE -> food.servingUnit = editable.toString()
					ChangeableFieldType.CARBS -> food.carbs = editable.getLocaleFloat()
					ChangeableFieldType.CALORIES -> food.calories = editable.getLocaleFloat()
					ChangeableFieldType.FAT -> food.fat = editable.getLocaleFloat()
					ChangeableFieldType.PROTEIN -> food.protein = editable.getLocaleFloat()
				}

				refreshFoodViewState()
			}
		}
	}

	/**
	 * Lists the fields that BasicChangesTextWatcher writes into the view model's food, one entry
	 * per field.
	 */
	private enum class ChangeableFieldType {
		NAME,
		BRAND,
		NUMBER_OF_SERVINGS,
		SERVING_SIZE,
		CARBS,
		CALORIES,
		FAT,
		PROTEIN
	}
}
