/*
 * Provides a list of two fixed rows for a search bar with no matches: a "no results" label and a
 * "create custom" row. The rows are built once at construction from string resources. getView
 * inflates the shared row layout and picks which inner view to show by comparing the row's text to
 * the create-custom string. Each row's divider type then sets which dividers are visible.
 */
package com.garvelin.logbook.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class SearchBarNoResultAdapter(private val context: Context, private val listener: View.OnClickListener) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The backing list for getCount, getItem and getView; its position is also used as the row id.
     */
    private var items = ArrayList<NoResultItem>()

    init {
        populateItems()
    }

    /**
     * Called only from init, so the rows are not added again after clear(). Example: the "no
     * results" row gets dividers on both sides and the create row only a bottom divider.
     */
    private fun populateItems() {
        items.add(NoResultItem(context.getString(R.string.no_results), NoResultItem.DividerType.BOTH))
        items.add(NoResultItem(context.getString(R.string.create_custom), NoResultItem.DividerType.BOTTOM))
    }

    /**
     * Empties the list, so getCount returns 0 until a new adapter is made.
     */
    fun clear() {
        items.clear()
    }

    /**
     * text is both what is displayed and the key getView uses to recognise the create-custom row.
     */
    private class NoResultItem(var text: String, var divider: DividerType) {

        enum class DividerType {
            TOP,
            BOTTOM,
            BOTH,
            NONE
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val noResultItem = items[position]
        val itemLayout = inflater.inflate(R.layout.search_bar_no_result_list_item, parent, false)
        val textView: GarvelinTextView = itemLayout.findViewById(R.id.search_bar_item_text)
        val createCustomLayout = itemLayout.findViewById<LinearLayout>(R.id.create_custom_text)
        val topDivider = itemLayout.findViewById<View>(R.id.top_divider)
        val bottomDivider = itemLayout.findViewById<View>(R.id.bottom_divider)
        textView.text = noResultItem.text

        // Rows are recognised by their text rather than by position, so any row whose text equals
        // the create_custom string gets the create layout and the click listener.
        if (noResultItem.text == context.getString(R.string.create_custom)) {
            createCustomLayout.visibility = View.VISIBLE
            textView.visibility = View.GONE

            // Only the create-custom row gets the listener passed to the constructor; the "no
            // results" row stays without one.
            itemLayout.setOnClickListener(listener)
        } else {
            createCustomLayout.visibility = View.GONE
            textView.visibility = View.VISIBLE

            textView.setTextColor(ContextCompat.getColor(textView.context, R.color.onSurfacePrimary))
            textView.minHeight = textView.context.resources.getDimension(R.dimen.list_item_min_height_tall).toInt()
        }

        // BOTH falls into the else branch, which shows both dividers.
        when (noResultItem.divider) {
            NoResultItem.DividerType.TOP -> {
                topDivider.visibility = View.VISIBLE
                bottomDivider.visibility = View.GONE
            }
            NoResultItem.DividerType.BOTTOM -> {
                topDivider.visibility = View.GONE
                bottomDivider.visibility = View.VISIBLE
            }
            NoResultItem.DividerType.NONE -> {
                topDivider.visibility = View.GONE
                bottomDivider.visibility = View.GONE
            }
            else -> {
                topDivider.visibility = View.VISIBLE
                bottomDivider.visibility = View.VISIBLE
            }
        }
        return itemLayout
    }
}
