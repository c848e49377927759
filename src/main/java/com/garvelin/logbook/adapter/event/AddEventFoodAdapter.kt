/*
 * Backs a list of foods for a food event, where each row is a ListItem that pairs a food with a
 * selected flag. The constructor fills the rows from the given foods and then, depending on
 * FoodType, puts one leading row at index 0: a quick carb entry for RECENT or a create-custom
 * entry for CUSTOM. getView picks one of three layouts through getItemViewType and caches child
 * views in a ViewHolder kept in the view's tag. Taps go to EditFoodClick, and checkbox changes are
 * written back into the row before OnCheckBoxChecked is told. addItemToTop and updateItem change
 * the rows later, matching foods by name.
 */
package com.garvelin.logbook.adapter.event

import android.app.Activity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.i18n.LocaleUtility
import com.garvelin.i18n.InputUtility.parseNumberBasedOnLocale
import com.garvelin.library.models.GKFoodWrapperByName
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.event.FoodEventFragment
import com.garvelin.util.ObjectUtil
import com.squareup.picasso.Picasso
import java.util.LinkedList

/**
 * selectedFoodsWrappers is read only once, to decide whether the RECENT list gets a quick carb
 * row; it does not set any checkbox state.
 */
class AddEventFoodAdapter(
  private val activity: Activity,
  selectedFoodsWrappers: Set<GKFoodWrapperByName>,
  foodItems: List<GKFood>?,
  private val editFoodClick: EditFoodClick?,
  private val checkBoxChecked: OnCheckBoxChecked?,
  private val foodType: FoodType,
) : BaseAdapter() {

  /**
   * Called from getView when the checkbox of a food row or the quick carb row changes, after the
   * row's isSelected has been updated.
   */
  interface OnCheckBoxChecked {
    fun checkBoxClicked(food: GKFood, isChecked: Boolean)
  }

  enum class FoodType {
    RECENT, FREQUENT, CUSTOM
  }

  /**
   * Receives the food to edit; the create-custom row passes null.
   */
  interface EditFoodClick {
    fun onEditFoodClick(food: GKFood?)
  }

  /**
   * Fields that the inflated layout lacks stay null, and the create-custom layout fills only
   * customFood, so every binding in getView uses safe calls.
   */
  private class ViewHolder {
    internal var foodContainer: RelativeLayout? = null
    internal var imageView: ImageView? = null
    internal var checkBox: CheckBox? = null
    internal var title: GarvelinTextView? = null
    internal var subtitle: GarvelinTextView? = null
    internal var quickCarbInput: EditText? = null
    internal var customFood: LinearLayout? = null
    internal var checkboxContainer: View? = null
    internal var textContainer: LinearLayout? = null
  }

  private val inflater: LayoutInflater = LayoutInflater.from(activity)

  /**
   * Rows are identified by food name, so two rows for foods with the same name count as equal
   * whatever their selection.
   */
  class ListItem(
    var food: GKFood?,
    var isSelected: Boolean,
  ) {
    var isCreateCustom: Boolean = false

    override fun equals(other: Any?): Boolean {
      if (this === other) {
        return true
      }

      // Class equality excludes subclasses, and a row with a null food equals only itself; for
      // example ListItem(apple, true) equals ListItem(apple, false), while two create-custom rows
      // differ.
      return if (other == null || ListItem::class.java != other.javaClass) {
        false
      } else if (food == null || (other as ListItem).food == null) {
        false
      } else {
        food!!.name == other.food!!.name
      }
    }

    override fun hashCode(): Int {
      // Uses the identity hash when food is null and the name otherwise, matching equals, where
      // null-food rows only equal themselves.
      val fieldForHash: Any? = if (food == null) super.hashCode() else food!!.name
      return ObjectUtil.hash(fieldForHash)
    }

    fun setChecked(isChecked: Boolean) {
      isSelected = isChecked
    }
  }

  /**
   * Holds the rows in display order; the header row, when present, is at index 0.
   */
  private val items: MutableList<ListItem> = LinkedList()
  private val selectedFoods: List<GKFood>

  /**
   * selectedFoods must be set before addQuickCarbItem reads it, and populateItems runs before the
   * header insert so that the header ends up at index 0.
   */
  init {
    selectedFoods = selectedFoodsWrappers.map { it.food }.toList()
    populateItems(foodItems)
    when (foodType) {
      FoodType.RECENT -> addQuickCarbItem()
      FoodType.CUSTOM -> addCreateCustomItem()
      else -> {}
    }
  }

  private fun addCreateCustomItem() {
    val item = ListItem(null, false)
    item.isCreateCustom = true
    items.add(0, item)
  }

  private fun addQuickCarbItem() {
    // A RECENT list has no quick carb row when a preselected food already carries the identifier.
    // The new row's empty name keeps updateItem's name loop from ever matching it.
    val quickCarbItem = selectedFoods.firstOrNull { it.externalId != null && it.externalId == FoodEventFragment.QUICK_CARB_IDENTIFIER }
    if (quickCarbItem == null) {
      val quickCarb = GKFood()
      quickCarb.name = ""
      quickCarb.manuallyEnteredText = false
      quickCarb.externalId = FoodEventFragment.QUICK_CARB_IDENTIFIER
      items.add(0, ListItem(quickCarb, false))
    }
  }

  /**
   * Joins the optional brand, the serving size, the carbs in grams and the calories with commas;
   * for example brand "Acme", 2.5 "cup", 30 carbs and no calories give four parts, with calories
   * shown as 0.
   */
  private fun getFoodSubtitle(food: GKFood): String {
    val data = mutableListOf<String>()
    val subtitleFormat = if (food.isBrandSet) FOOD_WITH_BRAND_SUBTITLE_FORMAT else FOOD_SUBTITLE_FORMAT

    if (food.isBrandSet) {
      data.add(food.brand)
    }

    // Without a serving unit the quantity is taken as 1 with the single-serving label; with a unit
    // set, a null servingQuantity throws at the non-null assertion.
    val carbUnitsVolume = (if (food.servingUnit != null) food.servingQuantity else 1f)!!.toFloat()

    data.add(getFormatedNumberUnitPairWithThreeDecimals(carbUnitsVolume, food.servingUnit ?: activity.getString(R.string.single_serving)))
    data.add(getFormatedNumberUnitPairWithOneDecimal(food.carbs ?: 0.0f, activity.getString(R.string.gram_unit), activity.getString(R.string.carbs_lower)))
    data.add(getFormatedNumberUnitPairWithOneDecimal((if (food.getCalories() != null) food.calories else CALORIES_DEFAULT_VALUE.toFloat())!!.toFloat(), activity.getString(R.string.calories_lower_case)))

    return String.format(subtitleFormat, *data.toTypedArray())
  }

  /**
   * With two units the two-unit format resource is used; otherwise only the first unit is used, so
   * at least one unit must be passed.
   */
  private fun getFormatedNumberUnitPair(value: Float, pattern: String, vararg units: String): String {
    val format = LocaleUtility.getDecimalFormat(pattern)
    return if (units.size == 2) {
      String.format(activity.getString(R.string.quantity_format_two_units), format.format(value), units[0], units[1])
    } else {
      String.format(activity.getString(R.string.quantity_format_units), format.format(value), units[0])
    }
  }

  private fun getFormatedNumberUnitPairWithOneDecimal(value: Float, vararg units: String): String {
    return getFormatedNumberUnitPair(value, "#.#", *units)
  }

  private fun getFormatedNumberUnitPairWithThreeDecimals(value: Float, vararg units: String): String {
    return getFormatedNumberUnitPair(value, "#.###", *units)
  }

  private fun isFoodQuickCarb(food: GKFood?): Boolean {
    return FoodEventFragment.QUICK_CARB_IDENTIFIER == food?.externalId
  }

  /**
   * Looks the row up by the position captured when the listener was bound.
   */
  private fun openEditFoodByPosition(position: Int) {
    editFoodClick?.onEditFoodClick(items[position].food)
  }

  /**
   * The moved food is always marked selected.
   */
  fun addItemToTop(food: GKFood?) {
    if (food == null) {
      return
    }

    val item = ListItem(food, true)
    items.remove(item)
    // Index 1 keeps the first row (the quick carb or create-custom entry) above the moved food
    // when such a row is present; otherwise the food goes to index 0. The remove drops any
    // existing row whose food has the same name, because ListItem equality compares food names.
    val hasHeaderRow = items.isNotEmpty() &&
      (items[0].isCreateCustom || (foodType == FoodType.RECENT && isFoodQuickCarb(items[0].food)))
    items.add(if (hasHeaderRow) 1 else 0, item)
    notifyDataSetChanged()
  }

  override fun getCount(): Int {
    return items.count()
  }

  override fun getItem(position: Int): Any {
    return items[position]
  }

  /**
   * Ids are positions, so they change whenever addItemToTop reorders rows.
   */
  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  /**
   * A FREQUENT list, and any row that is not the special entry, uses the plain food layout.
   */
  override fun getItemViewType(position: Int): Int {
    when (foodType) {
      FoodType.RECENT -> {
        if (isFoodQuickCarb(items[position].food)) {
          return ITEM_TYPE_QUICK_CARB
        }
      }
      FoodType.CUSTOM -> {
        if (items[position].isCreateCustom) {
          return ITEM_TYPE_CREATE_CUSTOM
        }
      }
      else -> return ITEM_TYPE_FOOD
    }

    return ITEM_TYPE_FOOD
  }

  override fun getViewTypeCount(): Int {
    return ITEM_VIEW_TYPE_COUNT
  }

  /**
   * A recycled convertView is assumed to match viewType, so its tag is cast straight to
   * ViewHolder.
   */
  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    var view = convertView
    val viewType = getItemViewType(position)
    val holder: ViewHolder

    if (view == null) {
      holder = ViewHolder()
      when (viewType) {
        ITEM_TYPE_FOOD -> {
          view = inflater.inflate(R.layout.item_add_food, parent, false)
          holder.foodContainer = view.findViewById(R.id.food_item_container)
          holder.imageView = view.findViewById(R.id.food_item_img)
          holder.checkBox = view.findViewById(R.id.food_item_checkbox)
          holder.title = view.findViewById(R.id.food_item_title)
          holder.subtitle = view.findViewById(R.id.food_item_subtitle)
          holder.checkboxContainer = view.findViewById(R.id.food_item_checkbox_container)
          holder.textContainer = view.findViewById<LinearLayout>(R.id.text_container)
        }
        ITEM_TYPE_QUICK_CARB -> {
          view = inflater.inflate(R.layout.item_add_food_quick, parent, false)
          holder.foodContainer = view.findViewById(R.id.food_item_container)
          holder.imageView = view.findViewById(R.id.food_item_img)
          holder.checkBox = view.findViewById(R.id.food_item_checkbox)
          holder.title = view.findViewById(R.id.food_item_title)
          holder.checkboxContainer = view.findViewById(R.id.food_item_checkbox_container)
          holder.customFood = view.findViewById<LinearLayout>(R.id.create_custom_text)
          holder.textContainer = view.findViewById<LinearLayout>(R.id.text_container)
          holder.quickCarbInput = view.findViewById(R.id.quick_carb_input)
        }
        ITEM_TYPE_CREATE_CUSTOM -> {
          view = inflater.inflate(R.layout.create_custom_item, parent, false)
          holder.customFood = view.findViewById<LinearLayout>(R.id.create_custom_text)
        }
      }
      view?.tag = holder
    } else {
      holder = view.tag as ViewHolder
    }

    when (viewType) {
      ITEM_TYPE_FOOD -> {
        // Plain food rows always carry a food, because only the create-custom row has a null food
        // and it has its own type.
        val food = items[position].food!!

        Picasso.get().load(food.imageUrl).error(R.drawable.food).into(holder.imageView)
        holder.title?.text = food.name
        holder.subtitle?.text = getFoodSubtitle(food)

        // Taps on the text or the image open the editor for this food, not the checkbox.
        holder.textContainer?.setOnClickListener {
          editFoodClick?.onEditFoodClick(food)
        }

        holder.imageView?.setOnClickListener {
          editFoodClick?.onEditFoodClick(food)
        }

        // Writing isSelected back into the row lets the state survive view recycling and the
        // checkbox assignment just below.
        holder.checkBox?.setOnCheckedChangeListener { _, isChecked ->
          items[position].isSelected = isChecked
          checkBoxChecked?.checkBoxClicked(food, isChecked)
        }
        holder.checkBox?.isChecked = items[position].isSelected

        // Widens the touch target: a tap on the container acts as a tap on the checkbox.
        holder.checkboxContainer?.setOnClickListener { holder.checkBox?.performClick() }
      }
      ITEM_TYPE_QUICK_CARB -> {
        holder.title?.text = activity.getString(R.string.carbs)
        holder.customFood?.visibility = View.GONE
        holder.checkBox?.isChecked = items[position].isSelected

        // Only a quick carb row with carbs set can be selected; without carbs the box is cleared
        // and the editor opens so a value can be entered.
        holder.checkBox?.setOnCheckedChangeListener { _, isChecked ->
          if (items[position].food?.carbs != null) {
            items[position].setChecked(isChecked)
            items[position].food?.let {
              checkBoxChecked?.checkBoxClicked(it, isChecked)
            }
          } else {
            holder.checkBox?.isChecked = false
            openEditFoodByPosition(position)
          }
        }

        items[position].food?.let {
          if (it.carbs != null) {
            // Shows the stored carbs formatted for the locale; the input stays as recycled when
            // carbs are null.
            holder.quickCarbInput?.setText(parseNumberBasedOnLocale(it.carbs ?: 0))
          }
        }

        // On ACTION_UP the touch is consumed and the editor opens, so the field is never edited
        // inline; other touch actions return false.
        holder.quickCarbInput?.setOnTouchListener { _, event ->
          var retVal = false
          if (event.action == MotionEvent.ACTION_UP) {
            openEditFoodByPosition(position)
            retVal = true
          }
          retVal
        }

        holder.imageView?.setOnClickListener { openEditFoodByPosition(position) }
        holder.title?.setOnClickListener { openEditFoodByPosition(position) }
        holder.foodContainer?.setOnClickListener { openEditFoodByPosition(position) }
      }
      // A tap on the create-custom row asks for a new food by passing null.
      ITEM_TYPE_CREATE_CUSTOM -> view?.setOnClickListener { editFoodClick?.onEditFoodClick(null) }
    }

    return view!!
  }

  /**
   * Appends after any existing rows, so a header row stays at the top; a null list changes
   * nothing.
   */
  fun populateItems(foods: List<GKFood>?) {
    if (foods == null) {
      return
    }

    for (item in foods) {
      items.add(ListItem(item, false))
    }
    notifyDataSetChanged()
  }

  fun updateItem(food: GKFood?, isSelected: Boolean) {
    if (food == null) {
      return
    }

    // In the recent list the quick carb entry sits at the first position
    if (food.externalId != null && food.externalId == FoodEventFragment.QUICK_CARB_IDENTIFIER && foodType == FoodType.RECENT &&
      items.isNotEmpty() && isFoodQuickCarb(items[0].food)) {
      // This applies only when the quick carb row sits at index 0. Only its carbs and selection are
      // copied; the rest of the incoming food is not.
      val item = items[0]
      item.food?.carbs = food.carbs
      item.isSelected = isSelected
      items[0] = item
      notifyDataSetChanged()
      return
    }

    // Only the first row with the same name is replaced, and rows with a null or empty name are
    // skipped; when no name matches, nothing changes.
    for (index in items.indices) {
      if (items[index].food == null || items[index].food?.name == "") {
        continue
      }

      if (items[index].food?.name == food.name) {
        items[index].food = food
        items[index].isSelected = isSelected
        items[index] = items[index]
        notifyDataSetChanged()
        return
      }
    }
  }

  companion object {

    /**
     * ITEM_TYPE_FOOD, ITEM_TYPE_QUICK_CARB and ITEM_TYPE_CREATE_CUSTOM each fall below this count.
     */
    private const val ITEM_VIEW_TYPE_COUNT = 4
    private const val ITEM_TYPE_FOOD = 0
    private const val ITEM_TYPE_QUICK_CARB = 2
    private const val ITEM_TYPE_CREATE_CUSTOM = 3
    /**
     * Used for the calories part of the subtitle when a food has no calories.
     */
    private const val CALORIES_DEFAULT_VALUE = 0
    private const val FOOD_SUBTITLE_FORMAT = "%s, %s, %s"
    private const val FOOD_WITH_BRAND_SUBTITLE_FORMAT = "%s, %s, %s, %s"
  }
}
