/*
 * Shows food search results as one list made of the recents followed by items, with a section
 * label drawn on the first row of each section. Positions are split by recents.size (start of
 * common foods) and brandedIndex (first branded item, offset by recents.size at the moment items
 * is assigned). Every getView call inflates a new row, shows or hides the divider by comparing the
 * position with these boundaries, and binds the thumbnail, title and, for branded foods, a serving
 * and calorie description.
 */
package com.garvelin.logbook.adapter.event

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import com.garvelin.data.models.food.BrandedFood
import com.garvelin.data.models.food.FoodSearchResultItem
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.utility.getSafeValueRounded
import com.garvelin.util.StringUtility
import com.squareup.picasso.Picasso
import java.text.DecimalFormat

class SectionedFoodListAdapter(val context: Context,
                               items: MutableList<FoodSearchResultItem>) : BaseAdapter() {

    var items = items
        set(value) {
            field = value
            brandedIndex = getBrandedIndex()
        }

    var recents: ArrayList<FoodSearchResultItem> = ArrayList()

    private var brandedIndex: Int = getBrandedIndex()

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    private val decimalFormat: DecimalFormat = DecimalFormat("#.#")

    /**
     * Returns the combined-list position of the first branded item, e.g. 2 recents and items
     * [common, common, branded] give 2 + 2 = 4. It returns 0 when nothing is branded, and position
     * 0 is handled by the header check before brandedIndex.
     */
    private fun getBrandedIndex(): Int {
        for (i in 0 until items.size) {
            if (items[i].isBranded) {
                return recents.size + i
            }
        }

        return 0
    }

    private val commonIndex: Int
        get() = recents.size

    /**
     * Requires items to be a mutable list, because it is cleared in place.
     */
    fun clear() {
        this.items.clear()
        this.recents.clear()
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size + recents.size
    }

    override fun getItem(position: Int): FoodSearchResultItem {
        // Recents come first, so positions 0 to recents.size - 1 are recent foods.
        val combined = recents + items
        return combined[position]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // No recycling is done, so each row is inflated fresh and no state carries over from
        // another position.
        val convertView = layoutInflater.inflate(R.layout.thumbnail_row_item, parent, false)
        val dividerLayout = convertView.findViewById<RelativeLayout>(R.id.divider_layout)

        dividerLayout.visibility = View.VISIBLE

        val combined = recents + items

        val brandNameView = convertView.findViewById<GarvelinTextView>(R.id.brand_name_text)

        // With no recents, commonIndex is also 0, so this first row is labelled as common foods.
        if (position == RECENT_FOOD_HEADER_POSITION) {
            if (recents.isNotEmpty()) {
                brandNameView.text = context.getString(R.string.recent)
            } else {
                brandNameView.text = context.getString(R.string.common_foods)
            }
        } else if (position == commonIndex) {
            brandNameView.text = context.getString(R.string.common_foods)
        } else if (position == brandedIndex) {
            brandNameView.text = context.getString(R.string.branded_foods)
        } else {
            dividerLayout.visibility = View.GONE
        }

        val food = combined[position]

        Picasso.get().load(food.thumb).error(R.drawable.food).into(convertView.findViewById<ImageView>(R.id.thumbnail))
        convertView.findViewById<GarvelinTextView>(R.id.title).text = food.name

        //Food with brands
        if (food.isBranded) {
            // Assumes every item flagged isBranded is a BrandedFood.
            val branded = food as BrandedFood
            // The name goes through escapePercent because the text returned by getString is used
            // again as a format string; the calories are rounded and shown as a whole number.
            val description = String.format(context.getString(R.string.branded_food_description,
                    StringUtility.escapePercent(branded.name),
                    decimalFormat.format(branded.servingQuantity.toDouble()), branded.servingUnit, branded.calories.toDouble().toFloat().getSafeValueRounded().toInt().toString(), context.getString(R.string.calories)))
            convertView.findViewById<GarvelinTextView>(R.id.subtitle).text = description
        }

        return convertView
    }

    fun isFromRecents(food: FoodSearchResultItem): Boolean {
        // Matches with equals against the current recents list.
        return recents.contains(food)
    }

    companion object {
        const val RECENT_FOOD_HEADER_POSITION = 0
    }
}
