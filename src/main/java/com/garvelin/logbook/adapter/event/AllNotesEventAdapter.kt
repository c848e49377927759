/*
 * Builds a checkable list of stock notes, grouped under category headers, from the note_comments
 * string array, and converts the checked state to and from a Long bitmask. The constructor fills
 * the items and then sets their checks from the bits of originalNotes. getView draws headers and
 * notes into recycled rows. Tapping a note row flips its checkbox and its item, then tells the
 * listener. getStockNotes rebuilds the mask from the items.
 */
package com.garvelin.logbook.adapter.event

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.fragment.event.NoteEventFragment
import com.garvelin.logbook.ui.NonclickableCheckBox

/**
 * When note is null, every category is listed; otherwise only the categories whose texts include
 * that exact string are listed.
 */
class AllNotesEventAdapter(
        private val activity: Activity,
        var originalNotes: Long,
        var listener: NoteEventFragment.CheckedChangeListener,
        var note: String?,
) : BaseAdapter() {
    private val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Distinct note texts from all entries, in array order; the index of a text is its bit
     * position in the mask.
     */
    private var orderedComments: List<String> = ArrayList()
    /**
     * Flat display list of headers and notes, indexed by the adapter position in getView and
     * NoteClickListener.
     */
    private var items = ArrayList<NoteItem>()

    /**
     * Headers are created unchecked and never toggled, because only note rows get a click
     * listener.
     */
    private class NoteItem(val text: String, val type: ItemType, var isChecked: Boolean) {
        enum class ItemType {
            HEADER,
            NOTE
        }
        fun isHeader(): Boolean {
            return type == ItemType.HEADER
        }
    }

    private class ViewHolder {
        internal var container: LinearLayout? = null
        internal var text: GarvelinTextView? = null
        internal var checkBox: NonclickableCheckBox? = null
    }

    /**
     * populateItems must run first, since checkItems reads both orderedComments and items.
     */
    init {
        populateItems()
        checkItems()
    }

    // Bit i of originalNotes marks orderedComments[i] as checked
    private fun checkItems() {
        for (i in 0 until orderedComments.size) {
            // For example, originalNotes = 5 (binary 101) checks orderedComments[0] and [2]; the
            // ?. skips a text whose category was not listed.
            if (originalNotes and (1L shl i) != 0L) {
                getNoteItemForText(orderedComments[i])?.isChecked = true
            }
        }
    }

    private fun getContainerParams(view: View?, size: Int): ViewGroup.LayoutParams {
        val params = view?.layoutParams
        params?.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.toFloat(), activity.resources.displayMetrics).toInt()
        // The view must already carry layout params, or the !! throws.
        return params!!
    }

    /**
     * Linear search that returns the first item with this text, so a text listed under two
     * categories only ever matches its first occurrence.
     */
    private fun getNoteItemForText(stockNoteText: String): NoteItem? {
        for (note in items) if (note.text == stockNoteText) return note
        return null
    }

    private fun getTextViewParams(view: View?, leftMargin: Int): ViewGroup.LayoutParams {
        // The cast requires the text view to sit in a LinearLayout.
        val params = view?.layoutParams as LinearLayout.LayoutParams
        params.marginStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftMargin.toFloat(), activity.resources.displayMetrics).toInt()
        params.topMargin = 0
        params.marginEnd = 0
        params.bottomMargin = 0
        return params
    }

    // Each entry of note_comments has the form "category|text"
    private fun populateItems() {
        items = ArrayList()
        // Every entry needs a "|", or split(...)[1] throws.
        val comments = activity.resources.getStringArray(R.array.note_comments)

        val workouts = comments.filter {
            val category = it.split("|")[0]
            category == activity.getString(R.string.exercise)
        }.map {
            it.split("|")[1]
        }.distinct()

        val meals = comments.filter {
            val category = it.split("|")[0]
            category == activity.getString(R.string.food)
        }.map {
            it.split("|")[1]
        }.distinct()

        val medication = comments.filter {
            val category = it.split("|")[0]
            category == activity.getString(R.string.medication)
        }.map {
            it.split("|")[1]
        }.distinct()

        val wellness = comments.filter {
            val category = it.split("|")[0]
            category == activity.getString(R.string.wellness)
        }.map {
            it.split("|")[1]
        }.distinct()

        // Built from all entries whatever note is, so bit positions stay the same when categories
        // are filtered out.
        orderedComments = comments.map {
            it.split("|")[1]
        }.distinct()

        // A category is shown with its header followed by all of its notes, not only the matching
        // one.
        if (note == null || workouts.contains(note)) {
            items.add(NoteItem(activity.getString(R.string.exercise), NoteItem.ItemType.HEADER, false))
            workouts.forEach {
                items.add(NoteItem(it, NoteItem.ItemType.NOTE, false))
            }
        }

        if (note == null || meals.contains(note)) {
            items.add(NoteItem(activity.getString(R.string.food), NoteItem.ItemType.HEADER, false))
            meals.forEach {
                items.add(NoteItem(it, NoteItem.ItemType.NOTE, false))
            }
        }

        if (note == null || medication.contains(note)) {
            items.add(NoteItem(activity.getString(R.string.medication), NoteItem.ItemType.HEADER, false))
            medication.forEach {
                items.add(NoteItem(it, NoteItem.ItemType.NOTE, false))
            }
        }

        if (note == null || wellness.contains(note)) {
            items.add(NoteItem(activity.getString(R.string.wellness), NoteItem.ItemType.HEADER, false))
            wellness.forEach {
                items.add(NoteItem(it, NoteItem.ItemType.NOTE, false))
            }
        }
    }

    private fun setTextViewParams(tvText: TextView?, isHeader: Boolean) {
        // getDimension returns pixels, which is why the unit is COMPLEX_UNIT_PX.
        tvText?.let {
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(if (isHeader)
                R.dimen.add_event_lv_header_text_size
            else
                R.dimen.add_event_lv_item_title_text_size))

            tvText.typeface = Typeface.create(if (isHeader)
                "sans-serif-medium"
            else
                "sans-serif",
                    Typeface.NORMAL)

            // Headers get no start margin, while notes are indented by 32 dp.
            tvText.layoutParams = getTextViewParams(tvText, if (isHeader)
                0
            else
                32)
        }
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): Any {
        return items[i]
    }

    override fun getItemId(i: Int): Long {
        // The id is just the position, so it changes if items are rebuilt.
        return i.toLong()
    }

    fun getStockNotes(): Long {
        var result: Long = 0
        // Each checked note sets the bit at its index in orderedComments; for example, checked
        // texts at indices 1 and 3 give 2 or 8 = 10.
        items.forEach {
            if (it.isChecked)
                result = result or (1L shl orderedComments.indexOf(it.text))
        }
        return result
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView: View
        val viewHolder: ViewHolder

        // A recycled row may have shown either kind of item before, so both branches below reset
        // the background, height, click listener, text style and checkbox visibility.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.item_all_notes, parent, false)
            viewHolder = ViewHolder()
            viewHolder.container = rowView.findViewById(R.id.notes_item_container)
            viewHolder.text = rowView.findViewById(R.id.all_notes_textview)
            viewHolder.checkBox = rowView.findViewById(R.id.all_notes_checkbox)
            rowView.tag = viewHolder
        } else {
            rowView = convertView
            viewHolder = convertView.getTag() as ViewHolder
        }

        val item = items[position]

        if (item.isHeader()) {
            viewHolder.container?.setBackgroundColor(ContextCompat.getColor(activity, R.color.surfaceBackgroundSecondary))
            viewHolder.container?.layoutParams = getContainerParams(viewHolder.container, 56)
            // Clearing the listener keeps a recycled note row's listener from toggling a header.
            viewHolder.container?.setOnClickListener(null)
            viewHolder.text?.text = item.text.uppercase()
            setTextViewParams(viewHolder.text, true)
            viewHolder.checkBox?.visibility = View.GONE
        } else {
            viewHolder.container?.setBackgroundColor(ContextCompat.getColor(activity, R.color.surfaceBackgroundPrimary))
            viewHolder.container?.layoutParams = getContainerParams(viewHolder.container, 56)
            // A new listener is made on each bind, so it captures this row's current position and
            // holder.
            viewHolder.container?.setOnClickListener(NoteClickListener(viewHolder, position))
            viewHolder.text?.text = item.text
            setTextViewParams(viewHolder.text, false)
            viewHolder.checkBox?.visibility = View.VISIBLE
            // The listener receives this checkbox and can read the note text from its tag.
            viewHolder.checkBox?.tag = item.text
            viewHolder.checkBox?.isChecked = item.isChecked
        }

        return rowView
    }

    private inner class NoteClickListener(private val holder: ViewHolder, private val position: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            // The new state is taken from the displayed checkbox, which getView keeps in step with
            // item.isChecked.
            val checked = !(holder.checkBox?.isChecked)!!
            holder.checkBox?.isChecked = checked
            items[position].isChecked = checked
            // The listener is called after both the checkbox and the item have been updated, so a
            // getStockNotes call from the callback already includes this change.
            listener.onCheckedChanged(holder.checkBox!!, checked)
        }
    }
}
